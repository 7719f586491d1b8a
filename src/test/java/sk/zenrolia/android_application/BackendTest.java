package sk.zenrolia.android_application;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import shop.BackendStub;
import sk.zenrolia.android_application.communication.RequestTask;
import sk.zenrolia.android_application.communication.RequestingActivity;
import sk.zenrolia.android_application.communication.requests.GetMerchantRequest;
import sk.zenrolia.android_application.communication.requests.Request;

/** A request class run through RequestTask, as the activities run it, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BackendTest {

	private String body;
	private int status;
	private boolean answered;

	@BeforeClass
	public static void backend() {
		BackendStub.start();
	}

	private void run(Request request) throws Exception {
		RequestTask task = new RequestTask();
		task.setResponseActivity(new RequestingActivity() {
			@Override
			public void receiveResponse(String response, Request request, int statusCode) {
				body = response;
				status = statusCode;
				answered = true;
			}
		});
		task.execute(request);
		Screens.waitFor(() -> answered);
	}

	@Test
	public void merchantOfADeal() throws Exception {
		run(new GetMerchantRequest(1));
		assertEquals(200, status);
		JSONObject merchant = new JSONObject(body);
		assertEquals("Pizzeria Napoli", merchant.getString("name"));
		assertEquals("napoli@merchant.example", merchant.getString("email"));
	}

	@Test
	public void unknownDealHasNoMerchant() throws Exception {
		run(new GetMerchantRequest(999));
		assertEquals(404, status);
	}
}
