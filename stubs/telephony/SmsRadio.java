/*
 * Answers only three calls on the "isms" service and throws on every other, unlike the platform
 * service. It fires each part's PendingIntent inside the send call, whereas on a device the system
 * fires it only once that part has gone out.
 */
package telephony;

import android.app.PendingIntent;
import android.os.Binder;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;

import com.android.internal.telephony.ISms;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;

import java.lang.reflect.Proxy;
import java.util.ArrayList;

/**
 * Stand-in for the phone's SMS service ("isms") and radio, a device: install() lets the framework
 * split texts, and as a shadow it reports each sent part through its PendingIntent.
 */
@Implements(SmsManager.class)
public class SmsRadio extends ShadowSmsManager {

	public static void install() {
		Binder binder = new Binder();
		ISms service = (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class<?>[] { ISms.class },
				(proxy, method, args) -> {
					switch(method.getName()) {
					case "asBinder": return binder;
					case "getPreferredSmsSubscription": return SubscriptionManager.getDefaultSubscriptionId();
					case "isImsSmsSupportedForSubscriber": return false;
					default: throw new UnsupportedOperationException(method.getName());
					}
				});
		binder.attachInterface(service, ISms.class.getName());
		ShadowServiceManager.addBinderService("isms", ISms.class, service);
	}

	@Override
	@Implementation
	protected void sendMultipartTextMessage(String destinationAddress, String scAddress, ArrayList<String> parts,
			ArrayList<PendingIntent> sentIntents, ArrayList<PendingIntent> deliveryIntents) {
		super.sendMultipartTextMessage(destinationAddress, scAddress, parts, sentIntents, deliveryIntents);
		try {
			for(PendingIntent sent : sentIntents) sent.send();
		} catch(PendingIntent.CanceledException e) {
			throw new IllegalStateException(e);
		}
	}
}
