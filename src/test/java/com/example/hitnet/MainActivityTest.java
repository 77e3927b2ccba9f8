/*
 * Drives MainActivity through its registered channel as the UI would and checks each answer and
 * each service intent sent: status and unknown methods, connect with consent held, granted or
 * refused, arguments as Map, JSON or another type, and disconnect. Consent is set through
 * Robolectric's VpnService prepare result and activity results.
 */
package com.example.hitnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

import results.MethodResult;

/** Calls sent through the host's channel to MainActivity as Robolectric creates it, as the UI sends them. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Answers in the order given; a call still waiting for consent, or one that threw, adds
     * nothing.
     */
    private final List<Object> answers = new ArrayList<>();
    private MainActivity activity;

    @Before
    public void launch() {
        // setup() creates, starts and resumes the activity, so onCreate has registered the channel
        // handler before any test calls.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void call(String method, Object arguments) {
        // invokeMethod hands the call to the handler synchronously, so any immediate answer is in
        // the list when call returns.
        activity.invokeMethod(activity.channelName, method, arguments, new MethodResult() {
            @Override
            public void success(Object result) {
                answers.add(result);
            }

            @Override
            public void notImplemented() {
                answers.add("not implemented");
            }
        });
    }

    private Intent nextStartedService() {
        // Takes the oldest started service intent off Robolectric's queue, or null when none
        // remain, so repeated calls walk start order.
        return shadowOf(activity.getApplication()).getNextStartedService();
    }

    @Test
    public void startRegistersTheBridgeThatAnswersStatusAndUnknownMethods() {
        call("getStatus", null);
        call("fooBar", null);
        assertEquals(List.of(false, "not implemented"), answers);
    }

    @Test
    public void connectWithConsentStartsTheServiceWithTheAddress() {
        // A null prepare result means VpnService.prepare gives no intent, as when consent is
        // already held, so connect starts the service at once.
        ShadowVpnService.setPrepareResult(null);
        call("connectDns", Map.of("dnsIp", "127.0.0.1"));
        Intent intent = nextStartedService();
        assertEquals(SmartDnsVpnService.class.getName(), intent.getComponent().getClassName());
        assertEquals("com.smartdns.client.CONNECT", intent.getAction());
        assertEquals("127.0.0.1", intent.getStringExtra("DNS_IP"));
        assertEquals(List.of(true), answers);
    }

    @Test
    public void connectReadsJsonArgumentsAndFallsBackToTheDefaultAddress() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        call("connectDns", new JSONObject("{\"dnsIp\": \"127.0.0.1\"}"));
        // An empty map and null arguments both fall back to the address 203.0.113.10.
        call("connectDns", Map.of());
        call("connectDns", null);
        assertEquals("127.0.0.1", nextStartedService().getStringExtra("DNS_IP"));
        assertEquals("203.0.113.10", nextStartedService().getStringExtra("DNS_IP"));
        assertEquals("203.0.113.10", nextStartedService().getStringExtra("DNS_IP"));
        assertEquals(List.of(true, true, true), answers);
    }

    @Test
    public void connectWithArgumentsOfAnotherTypeEndsUnanswered() {
        ShadowVpnService.setPrepareResult(null);
        // A String is neither a Map nor a JSONObject, so the exception leaves invokeMethod before
        // any service starts or any answer is given.
        assertThrows(IllegalArgumentException.class, () -> call("connectDns", "127.0.0.1"));
        assertNull(nextStartedService());
        assertTrue(answers.isEmpty());
    }

    @Test
    public void consentGrantedStartsTheServiceAndRefusedAnswersFalse() {
        ShadowActivity shadow = shadowOf(activity);
        call("connectDns", Map.of("dnsIp", "127.0.0.1"));
        // With the default prepare result consent is missing, so connect launches the consent
        // screen under request code 1001 and holds its answer.
        ShadowActivity.IntentForResult consent = shadow.getNextStartedActivityForResult();
        assertEquals(1001, consent.requestCode);
        assertTrue(answers.isEmpty());
        // Granting starts the service with the address held from the call, answers true and clears
        // pendingResult.
        shadow.receiveResult(consent.intent, Activity.RESULT_OK, null);
        assertEquals("127.0.0.1", nextStartedService().getStringExtra("DNS_IP"));
        assertNull(activity.pendingResult);

        call("connectDns", Map.of("dnsIp", "127.0.0.1"));
        // Refusing starts nothing, answers false and clears pendingResult too.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(nextStartedService());
        assertNull(activity.pendingResult);
        assertEquals(List.of(true, false), answers);
    }

    @Test
    public void disconnectSendsDisconnectToTheService() {
        call("disconnectDns", null);
        // Disconnect answers true with no consent step, though prepare still gives an intent in
        // this test.
        assertEquals("com.smartdns.client.DISCONNECT", nextStartedService().getAction());
        assertEquals(List.of(true), answers);
    }
}
