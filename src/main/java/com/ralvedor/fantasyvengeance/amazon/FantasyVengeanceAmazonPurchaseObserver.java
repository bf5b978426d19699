/*
 * Handles Amazon in-app purchasing callbacks for the game activity. When the SDK reports it is
 * available, the observer requests the user id, and the answer is stored in the shared static
 * auid. A successful consumable purchase then posts its purchase token, SKU and that id to the
 * game server, and the player sees an alert with the result. Every other outcome shows a numbered
 * error alert.
 */
package com.ralvedor.fantasyvengeance.amazon;

import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.PurchasingObserver;
import com.amazon.inapp.purchasing.Receipt;
import com.ralvedor.fantasyvengeance.FantasyVengeanceActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class FantasyVengeanceAmazonPurchaseObserver extends PurchasingObserver {
	
	/**
	 * Stays empty until onGetUserIdResponse runs, so a purchase handled before then sends an empty
	 * auid.
	 */
	public static String auid = "";
	protected FantasyVengeanceActivity fva;
	
	public FantasyVengeanceAmazonPurchaseObserver(FantasyVengeanceActivity fva) {
		super(fva);
		
		this.fva = fva;
		
		System.out.println("AMAZON OBSERVER - constructor");
	}

	@Override
	public void onGetUserIdResponse(GetUserIdResponse resp) {
		System.out.println("AMAZON OBSERVER - onGetUserIdResponse: " + resp);
		
		auid = resp.getUserId();
		
		// A null id becomes empty, so the auid request parameter always holds a string.
		if (auid == null)
			auid = "";
	}

	@Override
	public void onItemDataResponse(ItemDataResponse resp) {
		System.out.println("AMAZON OBSERVER - onItemDataResponse: " + resp);
		
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse resp) {
		System.out.println("AMAZON OBSERVER - onPurchaseResponse: " + resp);

		String response;
		
		switch(resp.getPurchaseRequestStatus()) {
		case SUCCESSFUL:
			Receipt r = resp.getReceipt();
			
			switch(r.getItemType()) {
			case CONSUMABLE:
				// Have the game server verify the purchase and credit the diamonds
				List<NameValuePair> params = new ArrayList<NameValuePair>(4);
				params.add(new BasicNameValuePair("pt", r.getPurchaseToken()));
				params.add(new BasicNameValuePair("sku", r.getSku()));
				params.add(new BasicNameValuePair("auid", auid));
				params.add(new BasicNameValuePair("tmpl", "amazon-verifier"));
				
				// Only a server reply of exactly "1" counts as credited; any other reply,
				// including null, is shown after error 5.
				response = FantasyVengeanceActivity.doPost(
						"http://" + FantasyVengeanceActivity.gameURL + "/fantasyvengeance/", 
						params);
				
				if ("1".equals(response)) {
					fva.alert("Diamonds added.");
				} else {
					fva.alert("Purchase failed: error 5 " + response);
				}
				
				break;
			// Any item type other than CONSUMABLE is reported as error 4 and not sent to the
			// server.
			default:
				fva.alert("Purchase failed: error 4");
				break;
			}
			break;
		// The request statuses map to error 0 (FAILED), 1 (ALREADY_ENTITLED), 2 (INVALID_SKU) and
		// 3 (any other).
		case FAILED:
			fva.alert("Purchase failed: error 0");
			break;
		case ALREADY_ENTITLED:
			fva.alert("Purchase failed: error 1");
			break;
		case INVALID_SKU:
			fva.alert("Purchase failed: error 2");
			break;
		default:
			fva.alert("Purchase failed: error 3");
			break;
		}
	}

	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse resp) {
		System.out.println("AMAZON OBSERVER - onPurchaseUpdatesResponse: " + resp);
		
	}

	@Override
	public void onSdkAvailable(boolean isSandboxMode) {
		System.out.println("AMAZON OBSERVER - onSdkAvailable: " + isSandboxMode);
		
		// The answer to this request arrives in onGetUserIdResponse, which fills auid.
		PurchasingManager.initiateGetUserIdRequest();
	}

}
