/*
 * Hands a payment request from the Unity player activity to PayMainActivity by packing the seven
 * order fields into an Intent's extras under fixed keys and starting that activity. A separate
 * private routine logs a Base64 SHA digest of each signing signature of a named package.
 */
package com.ixravo.googlepay;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PayActivity extends UnityPlayerActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Passes every argument through to Pay1 unchanged.
	 */
	public void Pay(String appOrderId, String productId, String productName, int amount, String acctId, String extInfo, String payCbUrl) {
		Pay1(appOrderId, productId, productName, amount, acctId, extInfo, payCbUrl);
	}
    private void facebookHashKey()
    {
        try{
           // If that package is not installed, NameNotFoundException is caught and nothing is
           // logged.
           PackageInfo info = getPackageManager().getPackageInfo("com.ixravo.tigerslot", 
                                                   PackageManager.GET_SIGNATURES);
           for(Signature signature : info.signatures){
               // Each signature gets its own digest instance, so one log line is written per
               // signature.
               MessageDigest md = MessageDigest.getInstance("SHA");
               md.update(signature.toByteArray());
              Log.d("KeyHash:", Base64.encode(md.digest()));
           }
        }catch(PackageManager.NameNotFoundException e){

        }catch(NoSuchAlgorithmException e){
          
        }
    }

	public void Pay1(String appOrderId, String productId, String productName, int amount, String acctId, String extInfo, String payCbUrl) {
		Intent it = new Intent(this, PayMainActivity.class);
		Bundle bundle = new Bundle();
		// These keys must match the ones PayMainActivity reads, and amount must be read back with
		// getInt.
		bundle.putString("appOrderId", appOrderId);
		bundle.putString("productId", productId);
		bundle.putString("productName", productName);
		bundle.putInt("amount", amount);
		bundle.putString("acctId", acctId);
		bundle.putString("extInfo", extInfo);
		bundle.putString("payCbUrl", payCbUrl);

		it.putExtras(bundle);
		// Returns right away, so no purchase outcome comes back to this activity.
		startActivity(it);
	}
}
