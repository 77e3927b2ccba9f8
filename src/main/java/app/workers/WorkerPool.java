package app.workers;

import java.util.concurrent.Executors;

/**
 * هولدر تک‌نمونه که در حالت ۱ یک لاک و یک استخر ترد می‌سازد.
 */
public final class WorkerPool extends base.BaseHolder {
    /**
     * فیلد ایستای تغییرپذیر برای نگهداری نمونه ابجکت.
     */
    public static volatile WorkerPool instance;

    /**
     * در حالت ۱ لاک همگام‌سازی است و در حالت‌های دیگر نمونه‌ای با حالت ۱.
     */
    public final Object lock;

    /**
     * سازنده؛ حالت ۱ لاک و استخر ترد چهارتایی می‌سازد و بقیه حالت‌ها یک نمونه با حالت ۱.
     */
    public WorkerPool(int mode) {
        switch (mode) {
            case 1:
                lock = new Object();
                Executors.newFixedThreadPool(4, new WorkerThreadFactory());
                return;
            default:
                // Any mode other than 1 stores a nested WorkerPool built with mode 1 as the lock,
                // and that nested instance creates its own four-thread pool.
                lock = new WorkerPool(1);
                return;
        }
    }
}
