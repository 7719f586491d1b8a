/*
 * Runs GetMerchantRequest through Screens.run against the backend that BackendStub starts,
 * checking the status and the parsed JSON body.
 */
package sk.zenrolia.android_application;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import shop.BackendStub;
import sk.zenrolia.android_application.communication.requests.GetMerchantRequest;

/** A request class run through RequestTask, as the activities run it, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BackendTest {

	@BeforeClass
	public static void backend() {
		// Started once for the class; both tests share it.
		BackendStub.start();
	}

	@Test
	public void merchantOfADeal() throws Exception {
		// answer holds the HTTP status and the body text.
		Screens.Answer answer = Screens.run(new GetMerchantRequest(1));
		assertEquals(200, answer.status);
		JSONObject merchant = new JSONObject(answer.body);
		assertEquals("Pizzeria Napoli", merchant.getString("name"));
		assertEquals("napoli@merchant.example", merchant.getString("email"));
	}

	@Test
	public void unknownDealHasNoMerchant() throws Exception {
		// Id 999 has no deal, so the backend answers 404.
		assertEquals(404, Screens.run(new GetMerchantRequest(999)).status);
	}
}
