/*
 * Builds and caches one shared Amazon S3 client that signs with temporary session credentials.
 * getS3Client reuses the cached client until it is close to its token lifetime, then shuts it down
 * and rebuilds it. The rebuild decodes a long-term key pair through getCredentials2, trades it
 * with the security token service for a two-hour session, and wraps the result in a US_EAST_1
 * client. The static fields are shared with S3ClientShutdownTask, which can clear the client from
 * outside.
 */
package app.plugin.cloud;

import android.os.AsyncTask;
import android.util.Log;

import app.settings.AppData;
import app.ui.EmulatorApp;
import app.util.Logger;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.securitytoken.AWSSecurityTokenServiceClient;
import com.amazonaws.services.securitytoken.model.Credentials;
import com.amazonaws.services.securitytoken.model.GetSessionTokenRequest;
import com.amazonaws.services.securitytoken.model.GetSessionTokenResult;
import com.syrolix.lib_classicboy.EmuFunctionJni;

public class CloudClientFactory {

	/**
	 * Cached client shared by all callers; null means the next getS3Client call must build one.
	 */
	public static AmazonS3Client s3Client;
	/**
	 * Wall-clock millis taken just before the session token request, used to age the cached
	 * client.
	 */
	public static long clientCreatedAt;
	/**
	 * Only its cancelled flag is read here: once cancelled, getS3Client returns null even if a
	 * client is cached.
	 */
	public static AsyncTask<Integer, String, Integer> tokenTask;

	public static AmazonS3Client getS3Client(boolean useCustomCredential) {
		if (tokenTask != null && tokenTask.isCancelled()) {
			return null;
		}
		if (s3Client != null) {
			long now = System.currentTimeMillis();
			// refresh the client shortly before its 2-hour session token expires
			if (now - clientCreatedAt >= 119 * 60 * 1000L) {
				// Threshold is 119 × 60 × 1000 = 7,140,000 ms, 60 seconds under the 7,200-second
				// session requested below, so the client is replaced before its token lapses.
				s3Client.shutdown();
				s3Client = null;
			}
		}
		if (s3Client == null) {
			try {
				// When getCredentials2 returns null, the index on the next line throws
				// NullPointerException, which falls into the generic catch and leaves s3Client
				// null.
				String[] credentials2 = getCredentials2(useCustomCredential);
				AWSCredentials cred = new BasicAWSCredentials(credentials2[0], credentials2[1]);
				AWSSecurityTokenServiceClient AWSclient = new AWSSecurityTokenServiceClient(cred);

				GetSessionTokenRequest sessionTokenRequest = new GetSessionTokenRequest();
				// Stamped before the network call and even if it fails; a failure leaves s3Client
				// null, so the next call retries regardless of this time.
				clientCreatedAt = System.currentTimeMillis();
				sessionTokenRequest.setDurationSeconds(60 * 60 * 2); // 2 hours
				GetSessionTokenResult sessionTokenResult = AWSclient.getSessionToken(sessionTokenRequest);
				Credentials sessionCredentails = sessionTokenResult
						.getCredentials();
				AWSCredentials sessionCredentials = new BasicSessionCredentials(
						sessionCredentails.getAccessKeyId(),
						sessionCredentails.getSecretAccessKey(),
						sessionCredentails.getSessionToken());
				s3Client = new AmazonS3Client(sessionCredentials, Region.getRegion(Regions.US_EAST_1));
			} catch (AmazonServiceException ase) {
				Logger.error("CBLOG_ERROR", "AmazonServiceException!");
				Logger.error("CBLOG_ERROR", "Caught Exception: " + ase.getMessage());
				Logger.error("CBLOG_ERROR", "Response Status Code: " + ase.getStatusCode());
				Logger.error("CBLOG_ERROR", "Error Code: " + ase.getErrorCode());
				Logger.error("CBLOG_ERROR", "Request ID: " + ase.getRequestId());
				s3Client = null;
			} catch (AmazonClientException ace) {
				// Amazon S3 couldn't be contacted for a response, or the client couldn't parse the response from Amazon S3.
				Logger.error("CBLOG_ERROR", "AmazonClientException!");
				Logger.error("CBLOG_ERROR", "Caught an AmazonClientException, which means the client encountered an internal error while trying to communicate with S3, such as not being able to access the network.");
				Logger.error("CBLOG_ERROR", "Error Message: " + ace.getMessage());
				s3Client = null;
			} catch (Exception e) {
				Logger.error("CBLOG_ERROR", "AWS IOException!");
				e.printStackTrace();
				s3Client = null;
			}

		}
		return s3Client;
	}

	/**
	 * Returns {access key, secret key} picked by the flag and EmulatorApp.bootStage. Stage 0
	 * returns null. Stage n reads index n − 1 of the chosen arrays, so stage 1 uses index 0. A
	 * stage past the array length throws, and getS3Client's generic catch handles that.
	 */
	public static String[] getCredentials2(boolean useCustomCredential) {
		String[] credentials = new String[2];
		if (EmulatorApp.bootStage == 0) {
			Log.e("APP_JAVA", "APP market ID is none, AWS failed...");
			return null;
		}
		if (useCustomCredential) {
			credentials[0] = AppData.xorDecode(AppData.extraKeys[EmulatorApp.bootStage - 1], EmuFunctionJni.CBF8A9DCA34A88BE784E47EAF388DE2C1B());
			credentials[1] = AppData.xorDecode(AppData.encodedExtras[EmulatorApp.bootStage - 1], EmuFunctionJni.CBF8A9DCA34A88BE784E47EAF388DE2C1B());
		} else {
			credentials[0] = AppData.xorDecode(AppData.entryKeys[EmulatorApp.bootStage - 1], EmuFunctionJni.CBF8A9DCA34A88BE784E47EAF388DE2C1B());
			credentials[1] = AppData.xorDecode(AppData.encodedEntries[EmulatorApp.bootStage - 1], EmuFunctionJni.CBF8A9DCA34A88BE784E47EAF388DE2C1B());
		}
		return credentials;
	}

}
