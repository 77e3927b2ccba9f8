// Stand-in for the Flutter engine's host view, which can't be had here: a plain android.view.View.
package host;

public class AutofillView extends android.view.View {
    public AutofillView(android.content.Context context) {
        super(context);
    }
}
