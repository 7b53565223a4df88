/*
 * Wraps the travel-card back end in one lazily created singleton that turns each call into an
 * asynchronous HTTP request and reports the outcome through a caller-supplied listener. Most card
 * operations build a JSON body, fetch a freshly refreshed Firebase ID token and post through the
 * shared Volley queue, with that ID token in the x-access-token header and serial-number and
 * source headers beside it. The save, cancel and load-confirmation calls go through
 * CommunicationUtils.makePostCallToPlatform instead. The session token returned by authenticate is
 * cached in authToken and copied into later request bodies. The read, load, restore and unload
 * calls never authenticate on their own, so they rely on authenticate having run first, either
 * directly or through getProducts or getPrice.
 */
package belnolor.belnolor.travelCards.dal;

import android.content.Context;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.auth.FirebaseAuth;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.R;
import belnolor.belnolor.checkSystems.SystemsUtils;
import belnolor.belnolor.communication.CommunicationUtils;
import belnolor.belnolor.communication.RESTListener;
import belnolor.belnolor.communication.WSConstants;
import belnolor.belnolor.communication.WSListResponse;
import belnolor.belnolor.communication.WSResponse;
import belnolor.belnolor.travelCards.controllers.AuthListener;
import belnolor.belnolor.travelCards.controllers.DidSetCardLoadListener;
import belnolor.belnolor.travelCards.controllers.DidSetCardLoadUndoListener;
import belnolor.belnolor.travelCards.controllers.GetProductsListener;
import belnolor.belnolor.travelCards.controllers.LoadCardListener;
import belnolor.belnolor.travelCards.controllers.ReadCardListener;
import belnolor.belnolor.travelCards.controllers.RestoreCardLoadListener;
import belnolor.belnolor.travelCards.controllers.SaveListener;
import belnolor.belnolor.travelCards.controllers.UnloadCardListener;
import belnolor.belnolor.travelCards.dal.dto.APDU_DTO;
import belnolor.belnolor.travelCards.dal.dto.LoadCardAnswer_DTO;
import belnolor.belnolor.travelCards.dal.dto.Pass_DTO;
import belnolor.belnolor.travelCards.dal.dto.ProdSettings_DTO;
import belnolor.belnolor.travelCards.dal.dto.Product_DTO;
import belnolor.belnolor.travelCards.dal.dto.ReadCardAnswer_DTO;
import belnolor.belnolor.travelCards.dal.dto.SetCardLoadAnswer_DTO;
import belnolor.belnolor.travelCards.dal.dto.UnloadCardAnswer_DTO;

public class Webservices_DAL {


	/**
	 * The shared instance, created on the first getInstance call and never reset here, so the
	 * queue and base URL built from that first Context serve every later caller.
	 */
	private static Webservices_DAL instance;

	/**
	 * One Volley queue used by every direct request in this class; the CommunicationUtils calls
	 * are not given this queue.
	 */
	private RequestQueue queue;
	/**
	 * The constructor always overwrites this initial value with the URL from WSConstants, and
	 * endpoint paths such as /authenticate and /loadCard are appended to that result.
	 */
	private String url = "http://tests.cardservice.example:8100";
	/**
	 * Session token from the last reply to authenticate that carried a "token" key; null until
	 * then and never cleared in this class. It fills the "token" field of request bodies, and
	 * while it is set checkAuthentication skips a new authenticate.
	 */
	private String authToken;
	private final String TAG = "CARD_WS";
	/**
	 * Used only to tag the body logs of setCardLoad, loadCard and restoreCardLoad, each with its
	 * own suffix.
	 */
	private final String TAG1 = "CARD_WS1";

	/**
	 * Both the queue and the base URL are fixed here, once, for the singleton's whole lifetime.
	 */
	private Webservices_DAL(Context context) {
		queue = Volley.newRequestQueue(context);
		url = WSConstants.getInstance().getBelnolorUrl(context);
	}

	/**
	 * Returns null until an authenticate reply has supplied a token.
	 */
	public String getAuthToken() {
		return authToken;
	}

	/**
	 * Only the Context of the very first call is used; the Context passed on any later call is
	 * ignored because the existing instance is returned unchanged.
	 */
	public static Webservices_DAL getInstance(Context context) {

		if (instance == null) {
			instance = new Webservices_DAL(context);
		}

		return instance;
	}

	// JSON text without the auth token, safe for logging
	private static String withoutToken(String json) {
		// Parsing into a new JSONObject means removing "token" leaves the caller's object intact.
		// Text that is not a JSON object, such as an array or plain text, logs as an empty string
		// rather than as the raw text.
		try {
			JSONObject copy = new JSONObject(json);
			copy.remove("token");
			return copy.toString();
		} catch (Exception e) {
			return "";
		}
	}


	public void saveCard(Pass_DTO pass, Context context, SaveListener saveListener) {
		// The body is the pass's own web-service object and the target is the BFF base URL, not
		// url; the last argument is the current time in milliseconds as a string.
		CommunicationUtils.makePostCallToPlatform(context, new RESTListener() {
			@Override
			public void onResponse(WSResponse response) {
				Log.d(TAG, "onResponse: RESPONSE Ok on: " + response.getRestCall());
				try {
					// Only code "000" reports completion. A missing "code" key or any other code
					// reports failure. The failure callback also fires on a JSONException or a
					// transport error.
					if (response.getResponse().has("code") && response.getResponse().getString("code").equals("000")) {
						if (saveListener != null) {
							saveListener.onSaveComplete();
						}
					} else {
						if (saveListener != null) {
							saveListener.onSaveFailed();
						}
					}
				} catch (JSONException e) {
					if (saveListener != null) {
						saveListener.onSaveFailed();
					}
				}
			}

			@Override
			public void onError(String errorMessage, VolleyError error, String restCall, Exception e) {
				if (saveListener != null) {
					saveListener.onSaveFailed();
				}
			}

			@Override
			public void onListResponse(WSListResponse response) {

			}
		}, pass.getBelnolorWsObject(), WSConstants.getInstance().getBFFUrl(context) + "/travelCards/save", 30 * 1000, 0, String.valueOf(System.currentTimeMillis()));
	}

    /**
     * Records a completed load for a card and product at url + /passes/user/fare/save. The
     * listener may be null.
     */
    public void saveTransactions(ProdSettings_DTO prodSettings, String cardSerialNumber, String cardId, String productId, String cardLoadId, String pickTransactionId, boolean isIssued, Context context, SaveListener saveListener) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("cardSerialNumber", cardSerialNumber);
			obj.put("cardId", cardId);
			obj.put("productId", productId);
			obj.put("cardLoadId", cardLoadId);
			obj.put("canIgnore", true);

			// prodSettings is optional; when it is null the key is simply absent from the body.
			if (prodSettings != null) {
				obj.put("prodSettings", prodSettings.getJSONObject());
			}

			obj.put("isIssued", isIssued);
			// Seconds since the epoch, from milliseconds by integer division, e.g. 5500 ms becomes
			// 5.
			obj.put("loadDate", new Date().getTime() / 1000);
			obj.put("pickTransactionId", pickTransactionId);

			CommunicationUtils.makePostCallToPlatform(context, new RESTListener() {
				@Override
				public void onResponse(WSResponse response) {
					Log.d(TAG, "onResponse: RESPONSE Ok on: " + response.getRestCall());
					// Any successful HTTP reply counts as completion without its body being
					// inspected, unlike saveCard, which requires code "000".
					if (saveListener != null) {
						saveListener.onSaveComplete();
					}
				}

				@Override
				public void onError(String errorMessage, VolleyError error, String restCall, Exception e) {
					if (saveListener != null) {
						saveListener.onSaveFailed();
					}
				}

				@Override
				public void onListResponse(WSListResponse response) {
				}
			}, obj, url + "/passes/user/fare/save", 5 * 1000, 0, String.valueOf(System.currentTimeMillis()));

		} catch (JSONException e) {
			// The request is built inside this try, so a JSON failure reports failure and nothing
			// is sent.
			e.printStackTrace();
			if (saveListener != null) {
				saveListener.onSaveFailed();
			}
		}
	}

	/**
	 * Cancels a fare at the BFF cancelTitle endpoint. A JSON failure while building the body is
	 * only printed, and the request is still sent with whichever fields were set.
	 */
	public void deleteFare(String cardLoadId, String pickTransactionId, int scannablePassId, Context context, GenericListener listener) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("cardLoadId", cardLoadId);
			obj.put("pickTransactionId", pickTransactionId);
			obj.put("scannablePassId", scannablePassId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		CommunicationUtils.makePostCallToPlatform(context, new RESTListener() {
			@Override
			public void onResponse(WSResponse response) {
				Log.d(TAG, "onResponse: RESPONSE Ok on: " + response.getRestCall());
				try {
					// getString throws when "code" is missing, which routes to onError. A present
					// code other than "000" also calls onError. The listener is used
					// without a null check, so callers must pass one.
					if (response.getResponse().getString("code").equalsIgnoreCase("000")) {
						listener.onSuccess();
					} else {
						listener.onError();
					}
				} catch (JSONException e) {
					listener.onError();
				}
			}

			@Override
			public void onError(String errorMessage, VolleyError error, String restCall, Exception e) {
				listener.onError();
			}

			@Override
			public void onListResponse(WSListResponse response) {
			}
		}, obj, WSConstants.getInstance().getBFFUrl(context) + "/travelCards/cancelTitle", 10 * 1000, 0, String.valueOf(System.currentTimeMillis()));
	}

	/**
	 * Ensures a session token, then posts to /getProducts and turns the reply into Product_DTOs
	 * tagged with the scannable pass ID and agency name. Each outcome reaches getProductsListener
	 * exactly once: products, a mapped server error or a plain failure.
	 */
	public void getProducts(GetProductsListener getProductsListener, String serialNumber, int scannablePassId, String agenciesName, String sessionID, boolean isCascaisApp) {

		// checkAuthentication reuses a cached token, so /authenticate is contacted only while
		// authToken is still null.
		checkAuthentication(new AuthListener() {
			@Override
			public void authSucceeded() {

				JSONObject body = new JSONObject();

				try {
					body.put("token", Webservices_DAL.this.authToken);
					body.put("scannablePassId", scannablePassId);
					body.put("language", Locale.getDefault().getLanguage());
					body.put("groupByFare", true);

					if (sessionID != null) {
						body.put("sessionID", sessionID);
					}

				} catch (JSONException e) {
					e.printStackTrace();
					return;
				}

				try {
					// getIdToken(true) forces a refresh on every call. With no signed-in user,
					// getCurrentUser() returns null, and the resulting NullPointerException lands
					// in the catch below as a failure.
					FirebaseAuth.getInstance().getCurrentUser().getIdToken(true)
							.addOnSuccessListener(getTokenResult -> {
								String urlPath = "/getProducts";
								JsonObjectRequest wsCall = new JsonObjectRequest(Request.Method.POST, url + urlPath, body,
										response -> {
											Log.d(TAG, "onCall: " + response);
											try {
												// A "notification" object in the reply is treated as
												// failure: its "name" field is mapped by
												// SystemsUtils.getErrorsType and passed to the
												// failure callback, and no products are read.
												if (response.has("notification")) {
													getProductsListener.onGetProductsFail(SystemsUtils.getErrorsType(response.getJSONObject("notification"), "name"));
												} else {
													JSONArray products = response.getJSONArray("products");
													ArrayList<Product_DTO> productList = new ArrayList<>();
													for (int i = 0; i < products.length(); i++) {
														// finalI exists because the anonymous Product_DTO
														// subclass may only capture effectively final
														// locals; its instance initializer fills the DTO
														// from the i-th entry after the superclass
														// constructor has run.
														int finalI = i;
														productList.add(new Product_DTO(scannablePassId, agenciesName) {{
															fromBelnolorPlatform(products.getJSONObject(finalI));
														}});
													}

													if(response.has("cardPurchase")){
														JSONObject cardPurchase = response.getJSONObject("cardPurchase");

														// All three keys must be present. Then the same
														// name, label and price go onto every product, e.g.
														// a reply with three products gives each of them
														// identical purchase values; a partial cardPurchase
														// changes nothing.
														if (cardPurchase.has("name") && cardPurchase.has("price") && cardPurchase.has("label")) {
															for (Product_DTO product_dto : productList) {
																product_dto.setCanPurchaseName(cardPurchase.getString("name"));
																product_dto.setCanPurchaseLabel(cardPurchase.getString("label"));
																product_dto.setCanPurchasePrice(cardPurchase.getString("price"));
															}
														}
													}
													// An empty products array is reported through the
													// no-argument failure, the same as a transport
													// error.
													if (!productList.isEmpty()) {
														getProductsListener.onGetProductsOk(productList);
													} else {
														getProductsListener.onGetProductsFail();
													}
												}
											} catch (Exception e) {
												// Reached when "products" is missing or an entry
												// fails to parse, so a malformed reply never yields
												// a partial list.
												Log.d(TAG, "onCall: " + e);
												getProductsListener.onGetProductsFail();
											}

										}, error -> {
									Log.d(TAG, "onCall: " + error);
									getProductsListener.onGetProductsFail();
								}) {
									@Override
									public Map<String, String> getHeaders() {
										// Volley calls getHeaders when it sends the request, so
										// the refreshed ID token captured in getTokenResult is the
										// one used.
										Map<String, String> headers = new HashMap<>();
										headers.put("Content-Type", "application/json");
										headers.put("x-access-token", getTokenResult.getToken());
										headers.put("serial-number", serialNumber);
										headers.put("source", isCascaisApp ? "mobicascais" : "mobile");
										return headers;
									}
								};
								// 30-second timeout with no retries; with zero retries the backoff
								// multiplier has no effect.
								wsCall.setRetryPolicy(new DefaultRetryPolicy(
										30 * 1000,
										0,
										1f));

								queue.add(wsCall);
								queue.start();

							})
							.addOnFailureListener(e -> {
								// Failure to refresh the ID token is reported the same way as a
								// failed request.
								if (getProductsListener != null) {
									getProductsListener.onGetProductsFail();
								}
							});

				} catch (Exception e) {
					// Synchronous failures, such as no signed-in user, also end in the no-argument
					// failure.
					System.out.println(e);
					getProductsListener.onGetProductsFail();
				}
			}

			@Override
			public void authDidFail(String problem) {
				// The problem text from authentication is dropped; the caller sees only a generic
				// failure.
				getProductsListener.onGetProductsFail();
			}

		}, serialNumber, scannablePassId, isCascaisApp);
	}

	// Reuses the cached auth token when present, otherwise authenticates first
	private void checkAuthentication(AuthListener authListener, String serialNumber, int scannablePassID, boolean isCascaisApp) {
		if (authToken != null) {
			authListener.authSucceeded();
		} else {
			authenticate(authListener, serialNumber, scannablePassID, isCascaisApp);
		}
	}

	public void getPrice(String sessionId, String productId, ProdSettings_DTO prodSettings, String serialNumber, int scannablePassId, RESTListener getPriceListener, Context context) {

		// Any resource value other than "true", in any letter case, sends the "mobile" source
		// header.
		boolean isCascaisApp = context.getString(R.string.isCascais).equalsIgnoreCase("true");

		// Unlike getProducts, this always calls authenticate, so every price request first fetches
		// a new session token and overwrites authToken.
		authenticate(new AuthListener() {
			@Override
			public void authSucceeded() {

				JSONObject body = new JSONObject();

				try {
					body.put("token", Webservices_DAL.this.authToken);
					body.put("sessionID", sessionId);
					body.put("productID", productId);
					body.put("scannablePassId", scannablePassId);
					body.put("language", Locale.getDefault().getLanguage());

					// prodSettings is sent only when it has a value ID, so settings without one
					// are left out entirely.
					if (prodSettings != null && prodSettings.getValueID() != null)
					{
						body.put("prodSettings", prodSettings.getJSONObject());
					}

				} catch (JSONException e) {
					// A JSON failure here is only printed; the request still goes out with the
					// fields put so far.
					e.printStackTrace();
				}

				String restCallTime = String.valueOf(System.currentTimeMillis());
				String urlPath = "/getPrice";
				String urlPrice = url + urlPath;

				try {
					FirebaseAuth.getInstance().getCurrentUser().getIdToken(true)
							.addOnSuccessListener(getTokenResult -> {

								// A StringRequest is used so the reply may be either a JSON object
								// or an array. An object is tried first, then an array; if both
								// fail, onError receives a null VolleyError.
								StringRequest wsCall = new StringRequest(Request.Method.POST, urlPrice,
										json -> {
											try {
												JSONObject jsonObject = new JSONObject(json);
												if (getPriceListener != null) {
													getPriceListener.onResponse(new WSResponse(urlPrice, jsonObject, restCallTime));
												}

											} catch (JSONException e) {
												try {
													JSONArray jsonArray = new JSONArray(json);

													if (getPriceListener != null) {
														getPriceListener.onResponse(new WSResponse(urlPrice, jsonArray, restCallTime));
													}
												} catch (JSONException ee) {
													ee.printStackTrace();
													if (getPriceListener != null) {
														getPriceListener.onError(urlPrice, null, restCallTime, null);
													}
												}
											}

										}, error -> {
									error.printStackTrace();
									if (getPriceListener != null) {
										getPriceListener.onError(urlPrice, error, restCallTime, null);
									}
								}) {
									@Override
									public byte[] getBody() {
										// Request's default body is built from form parameters, so
										// this override supplies bodyObj's UTF-8 bytes instead.
										// The log line strips the token first.
										try {
											Log.d("COMMUNICATION UTILS", bodyObj != null ? withoutToken(bodyObj.toString()) : "no body");
											return bodyObj == null ? null : bodyObj.toString().getBytes("utf-8");

										} catch (UnsupportedEncodingException uee) {
											VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s",
													bodyObj.toString(), "utf-8");
											return null;
										}
									}

									@Override
									public Map<String, String> getHeaders() {
										Map<String, String> headers = new HashMap<>();
										headers.put("Content-Type", "application/json");
										headers.put("Encoding", "utf-8");
										headers.put("x-access-token", getTokenResult.getToken());
										headers.put("source", isCascaisApp ? "mobicascais" : "mobile");
										headers.put("serial-number", serialNumber);

										return headers;
									}

									// This field initializer captures body while the anonymous
									// request is being constructed, before Volley ever calls
									// getBody.
									JSONObject bodyObj = body;
								};

								// 20-second timeout with no retries.
								wsCall.setRetryPolicy(new DefaultRetryPolicy(
										20 * 1000,
										0,
										1f));
								// Price calls use the shared queue, like the other requests.
								queue.add(wsCall);
							})
							.addOnFailureListener(e -> {
								if (getPriceListener != null) {
									getPriceListener.onError(urlPrice, null, restCallTime, null);
								}
							});
				} catch (Exception e) {
					// onError receives the price URL in its first parameter, with no VolleyError
					// or exception.
					getPriceListener.onError(urlPrice, null, restCallTime, null);
				}
			}

			@Override
			public void authDidFail(String problem) {
				// Authentication failure passes the /authenticate URL and a null call time, so the
				// first argument differs from the price-request failures above.
				getPriceListener.onError(url + "/authenticate", null, null, null);
			}

		}, serialNumber, scannablePassId, isCascaisApp);
	}

	/**
	 * Exchanges a refreshed Firebase ID token for a session token with a GET to /authenticate. The
	 * request uses Volley's default retry policy, since none is set.
	 */
	public void authenticate(AuthListener authListener, String serialNumber, int scannablePassId, boolean isCascaisApp) {
		try {

			Log.d("scannablePassID3",String.valueOf(scannablePassId));

			FirebaseAuth.getInstance().getCurrentUser().getIdToken(true)
					.addOnSuccessListener(getTokenResult -> {

						StringRequest wsCall = new StringRequest(Request.Method.GET, url + "/authenticate",
								json -> {
									// Logged without the token; a reply that is not a JSON object
									// logs as an empty string.
									Log.d(TAG, "authenticate: " + withoutToken(json));
									try {
										JSONObject jsonObject = new JSONObject(json);
										if (jsonObject.has("token")) {
											// Stored before authSucceeded runs, so any body that
											// the callback builds picks up the new token.
											Webservices_DAL.this.authToken = jsonObject.getString("token");
											authListener.authSucceeded();
										} else {
											// A reply without "token" fails with the raw reply
											// text as the problem.
											authListener.authDidFail(json);
										}
									} catch (Exception e) {
										System.out.println(e);
										authListener.authDidFail(e.getLocalizedMessage());
									}
								}, error -> {
							System.out.println(error);
							authListener.authDidFail(error.getLocalizedMessage());
						}) {
							@Override
							public Map<String, String> getHeaders() {
								Map<String, String> headers = new HashMap<>();
								headers.put("Content-Type", "text/xml");
								headers.put("x-access-token", getTokenResult.getToken());
								headers.put("serial-number", serialNumber);
								// Only here is scannablePassId sent as a header; the other calls
								// put it in the body.
								headers.put("scannablePassId", String.valueOf(scannablePassId));
								headers.put("source", isCascaisApp ? "mobicascais" : "mobile");
								return headers;
							}
						};
						queue.add(wsCall);
						queue.start();
					})
					.addOnFailureListener(e -> {
						if (authListener != null) {
							authListener.authDidFail(e.getLocalizedMessage());
						}
					});
		} catch (Exception e) {
			System.out.println(e);
			authListener.authDidFail(e.getLocalizedMessage());
		}
	}

	public void startRead(ReadCardListener readCardListener, String cardSerialNumber, String selectAnswer, boolean isDom, boolean isCascaisApp) {
		// Reads the cached authToken without authenticating. If no token has been stored, org.json
		// drops the null "token" key from the body.
		JSONObject body = new JSONObject();

		try {
			body.put("token", Webservices_DAL.this.authToken);
			body.put("cardID", cardSerialNumber);
			body.put("selectAnswer", selectAnswer);
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}

		try {
			FirebaseAuth.getInstance().getCurrentUser().getIdToken(true)
					.addOnSuccessListener(getTokenResult -> {

						// Posts to /startCardRead with Volley's default retry policy, as readCard
						// and setCardLoad also do.
						JsonObjectRequest wsCall = new JsonObjectRequest(Request.Method.POST, url + "/startCardRead", body,
								response -> {
									Log.d(TAG, "startRead: " + response);
									try {
										// isDom selects ReadCardAnswer_DTO.parseDom over parse for
										// the same reply.
										if (isDom) {
											readCardListener.readCard(ReadCardAnswer_DTO.parseDom(response));
										} else {
											readCardListener.readCard(ReadCardAnswer_DTO.parse(response));
										}
									} catch (Exception e) {
										System.out.println(e);
										readCardListener.startReadFail(e.getLocalizedMessage());
									}
								}, error -> {
							System.out.println(error);
							readCardListener.startReadFail(error.getLocalizedMessage());
						}) {
							@Override
							public Map<String, String> getHeaders() {
								Map<String, String> headers = new HashMap<>();
								headers.put("Content-Type", "application/json");
								headers.put("x-access-token", getTokenResult.getToken());
								// Here the serial-number header is the card serial, the same value
								// sent as cardID in the body.
								headers.put("serial-number", cardSerialNumber);
								headers.put("source", isCascaisApp ? "mobicascais" : "mobile");
								return headers;
							}
						};
						queue.add(wsCall);
						queue.start();
					})
					.addOnFailureListener(e -> {
						if (readCardListener != null) {
							readCardListener.startReadFail(e.getLocalizedMessage());
						}
					});
		} catch (Exception e) {
			System.out.println(e);
			readCardListener.startReadFail(e.getLocalizedMessage());
		}
	}

	/**
	 * Posts the applet output in fromApplet to /readCard and always parses the reply with
	 * parseDom.
	 */
	public void readCardOld(String sessionId, String correlationId, String fromApplet, String serialNumber, boolean isCascaisApp, ReadCardListener readCardListener) {
		JSONObject body = new JSONObject();

		try {
			body.put("token", Webservices_DAL.this.authToken);
			body.put("sessionID", sessionId);
			body.put("correlationID", correlationId);
			body.put("fromApplet", fromApplet);

		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}

		try {
			FirebaseAuth.getInstance().getCurrentUser().getIdToken(true)
					.addOnSuccessListener(getTokenResult -> {

						JsonObjectRequest wsCall = new JsonObjectRequest(Request.Method.POST, url + "/readCard", body,
								response -> {
									Log.d(TAG, "readCard: " + response);
									try {
										readCardListener.readCard(ReadCardAnswer_DTO.parseDom(response));
									} catch (Exception e) {
										readCardListener.readCardFail(e.getLocalizedMessage());
									}
								}, error -> {
							System.out.println(error);
							readCardListener.readCardFail(error.getLocalizedMessage());
						}) {
							@Override
							public Map<String, String> getHeaders() {
								Map<String, String> headers = new HashMap<>();
								headers.put("Content-Type", "application/json");
								headers.put("x-access-token", getTokenResult.getToken());
								headers.put("serial-number", serialNumber);
								headers.put("source", isCascaisApp ? "mobicascais" : "mobile");
								return headers;
							}

						};

						// 20-second timeout with no retries; the same policy is used by loadCard,
						// restoreCardLoad and unloadCard.
						wsCall.setRetryPolicy(new DefaultRetryPolicy(
								20 * 1000,
								0,
								0f));

						queue.add(wsCall);
						queue.start();
					})
					.addOnFailureListener(e -> {
						if (readCardListener != null) {
							readCardListener.readCardFail(e.getLocalizedMessage());
						}
					});
		} catch (Exception e) {
			System.out.println(e);
			readCardListener.readCardFail(e.getLocalizedMessage());
		}
	}

    /**
     * Posts the APDU list to /readCard and parses the reply with ReadCardAnswer_DTO.parse rather
     * than parseDom.
     */
    public void readCard(String sessionId, String correlationId, String transactionId, ArrayList<APDU_DTO> apduList, String serialNumber, boolean isCascaisApp, ReadCardListener readCardListener) {
		JSONObject body = new JSONObject();

		try {
			body.put("token", Webservices_DAL.this.authToken);
			body.put("sessionID", sessionId);
			body.put("correlationID", correlationId);
			body.put("transactionID", transactionId);

			JSONArray apduArray = new JSONArray();
			// Each APDU becomes {"id", "value"} in list order, and an empty list sends an empty
			// array. A null list throws a NullPointerException, which the JSONException handler
			// does not catch, so it reaches the caller.
			for (APDU_DTO apdu : apduList) {
				// A JSONException from put inside this instance initializer propagates to the
				// catch below, and no request is sent.
				apduArray.put(new JSONObject() {
					{
						put("id", apdu.getId());
						put("value", apdu.getValue());
					}
				});
			}
			body.put("apduList", apduArray);
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}

		try {
			FirebaseAuth.getInstance().getCurrentUser().getIdToken(true)
					.addOnSuccessListener(getTokenResult -> {

						JsonObjectRequest wsCall = new JsonObjectRequest(Request.Method.POST, url + "/readCard", body,
								response -> {
									Log.d(TAG, "readCard: " + response);
									try {
										readCardListener.readCard(ReadCardAnswer_DTO.parse(response));
									} catch (Exception e) {
										readCardListener.readCardFail(e.getLocalizedMessage());
									}
								}, error -> {
									System.out.println(error);
									readCardListener.readCardFail(error.getLocalizedMessage());
								}) {
							@Override
							public Map<String, String> getHeaders() {
								Map<String, String> headers = new HashMap<>();
								headers.put("Content-Type", "application/json");
								headers.put("x-access-token", getTokenResult.getToken());
								headers.put("serial-number", serialNumber);
								headers.put("source", isCascaisApp ? "mobicascais" : "mobile");
								return headers;
							}

						};
						queue.add(wsCall);
						queue.start();
					})
					.addOnFailureListener(e -> {
						if (readCardListener != null) {
							readCardListener.readCardFail(e.getLocalizedMessage());
						}
					});
		} catch (Exception e) {
			System.out.println(e);
			readCardListener.readCardFail(e.getLocalizedMessage());
		}

	}

	/**
	 * Posts the chosen product and transaction IDs to /setCardLoad and hands the parsed
	 * SetCardLoadAnswer_DTO to the listener.
	 */
	public void setCardLoad(String sessionId, String correlationId, String productId, ProdSettings_DTO prodSettings, String serialNumber, String pickTransactionId, boolean isCascaisApp, LoadCardListener loadCardListener) {
		JSONObject body = new JSONObject();
		try {
			body.put("token", Webservices_DAL.this.authToken);
			body.put("sessionID", sessionId);
			body.put("correlationID", correlationId);
			body.put("productID", productId);
			body.put("pickTransactionID", pickTransactionId);
			// With prodSettings present, both its JSON form and its detail ID are sent; without
			// it, neither key is included.
			if (prodSettings != null) {
				body.put("prodSettings", prodSettings.getJSONObject());
				body.put("detailID", prodSettings.getDetailID());
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}

		// The body is logged with the token removed.
		Log.d(TAG1 + " -setCardLoad", "body: " + withoutToken(body.toString()));

		try {
			FirebaseAuth.getInstance().getCurrentUser().getIdToken(true)
					.addOnSuccessListener(getTokenResult -> {

						JsonObjectRequest wsCall = new JsonObjectRequest(Request.Method.POST, url + "/setCardLoad", body,
								response -> {
									Log.d(TAG, "setCardLoad: " + response);
									System.out.println(response);
									try {
										loadCardListener.setCardLoad(SetCardLoadAnswer_DTO.parse(response));
									} catch (Exception e) {
										System.out.println(e);
										loadCardListener.setCardLoadFail(e.getLocalizedMessage());
									}
								}, error -> {
							System.out.println(error);
							loadCardListener.setCardLoadFail(error.getLocalizedMessage());
						}) {
							@Override
							public Map<String, String> getHeaders() {
								Map<String, String> headers = new HashMap<>();
								headers.put("Content-Type", "application/json");
								headers.put("x-access-token", getTokenResult.getToken());
								headers.put("serial-number", serialNumber);
								headers.put("source", isCascaisApp ? "mobicascais" : "mobile");
								return headers;
							}

						};

						queue.add(wsCall);
						queue.start();
					})
					.addOnFailureListener(e -> {
						if (loadCardListener != null) {
							loadCardListener.setCardLoadFail(e.getLocalizedMessage());
						}
					});

		} catch (Exception e) {
			System.out.println(e);
			loadCardListener.setCardLoadFail(e.getLocalizedMessage());
		}
	}

	/**
	 * Posts the card load ID with the session, correlation and pick-transaction IDs, the language
	 * and the applet output to /loadCard; the reply becomes a LoadCardAnswer_DTO.
	 */
	public void loadCard(String sessionId, String correlationId, String cardLoadId, String pickTransactionId, String fromApplet, String serialNumber, boolean isCascaisApp, LoadCardListener loadCardListener) {
		System.out.println(fromApplet);
		JSONObject body = new JSONObject();
		try {
			body.put("token", Webservices_DAL.this.authToken);
			body.put("sessionID", sessionId);
			body.put("correlationID", correlationId);
			body.put("cardLoadID", cardLoadId);
			// The ISO language code of the default locale, e.g. "en" under an English locale.
			body.put("language", Locale.getDefault().getLanguage());
			body.put("pickTransactionID", pickTransactionId);
			body.put("fromApplet", fromApplet);
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}

		Log.d(TAG1 + " -loadCard", "body: " + withoutToken(body.toString()));

		try {
			FirebaseAuth.getInstance().getCurrentUser().getIdToken(true)
					.addOnSuccessListener(getTokenResult -> {

						JsonObjectRequest wsCall = new JsonObjectRequest(Request.Method.POST, url + "/loadCard", body,
								response -> {
									Log.d(TAG, "loadCard: " + response);
									try {
										loadCardListener.loadCard(LoadCardAnswer_DTO.parse(response));
									} catch (Exception e) {
										System.out.println(e);
										loadCardListener.loadCardFail(e.getLocalizedMessage());
									}
								}, error -> {
							System.out.println(error);
							loadCardListener.loadCardFail(error.getLocalizedMessage());
						}) {
							@Override
							public Map<String, String> getHeaders() {
								Map<String, String> headers = new HashMap<>();
								headers.put("Content-Type", "application/json");
								headers.put("x-access-token", getTokenResult.getToken());
								headers.put("serial-number", serialNumber);
								headers.put("source", isCascaisApp ? "mobicascais" : "mobile");
								return headers;
							}

						};

						wsCall.setRetryPolicy(new DefaultRetryPolicy(
								20 * 1000,
								0,
								0f));

						queue.add(wsCall);
						queue.start();
					})
					.addOnFailureListener(e -> {
						if (loadCardListener != null) {
							loadCardListener.loadCardFail(e.getLocalizedMessage());
						}
					});
		} catch (Exception e) {
			System.out.println(e);
			loadCardListener.loadCardFail(e.getLocalizedMessage());
		}
	}

	/**
	 * Confirms a card load at url + /passes/didSetCardLoad through CommunicationUtils. With a null
	 * listener the reply is ignored.
	 */
	public void didSetCardLoad(String cardLoadId, String pickTransactionId, Context context, DidSetCardLoadListener didSetCardLoadListener) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("cardLoadId", cardLoadId);
			obj.put("canIgnore", true);
			obj.put("pickTransactionId", pickTransactionId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		CommunicationUtils.makePostCallToPlatform(context, new RESTListener() {
			@Override
			public void onResponse(WSResponse response) {
				Log.d(TAG, "onResponse: RESPONSE Ok on: " + response.getRestCall());
				if (didSetCardLoadListener != null){
					// Success requires "status" equal to "OK" in any letter case; optString
					// returns an empty string for a missing key, so that case reports an error.
					if(response.getResponse().optString("status").equalsIgnoreCase("OK")){
						didSetCardLoadListener.onDidSetCardLoadSuccess();
					} else {
						didSetCardLoadListener.onDidSetCardLoadError();
					}
				}
			}

			@Override
			public void onError(String errorMessage, VolleyError error, String restCall, Exception e) {
				if (didSetCardLoadListener != null) {
					didSetCardLoadListener.onDidSetCardLoadError();
				}
			}

			@Override
			public void onListResponse(WSListResponse response) {
			}
		}, obj, url + "/passes/didSetCardLoad", 5 * 1000, 0, String.valueOf(System.currentTimeMillis()));
	}

	/**
	 * Same shape as didSetCardLoad, but posted to the /undo path with its own listener.
	 */
	public void didSetCardLoadUndo(String cardLoadId, String pickTransactionId, Context context, DidSetCardLoadUndoListener didSetCardLoadUndoListener) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("cardLoadId", cardLoadId);
			obj.put("canIgnore", true);
			obj.put("pickTransactionId", pickTransactionId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		CommunicationUtils.makePostCallToPlatform(context, new RESTListener() {
			@Override
			public void onResponse(WSResponse response) {
				Log.d(TAG, "onResponse: RESPONSE Ok on: " + response.getRestCall());
				if (didSetCardLoadUndoListener != null){
					// A missing or non-"OK" status reports an error, just as in didSetCardLoad.
					if(response.getResponse().optString("status").equalsIgnoreCase("OK")){
						didSetCardLoadUndoListener.onDidSetCardLoadUndoSuccess();
					} else {
						didSetCardLoadUndoListener.onDidSetCardLoadUndoError();
					}
				}
			}

			@Override
			public void onError(String errorMessage, VolleyError error, String restCall, Exception e) {
				if (didSetCardLoadUndoListener != null) {
					didSetCardLoadUndoListener.onDidSetCardLoadUndoError();
				}
			}

			@Override
			public void onListResponse(WSListResponse response) {
			}
		}, obj, url + "/passes/didSetCardLoad/undo", 5 * 1000, 0, String.valueOf(System.currentTimeMillis()));
	}

	/**
	 * Reuses the /loadCard endpoint with empty session, correlation and applet fields, so only the
	 * card load ID, pick-transaction ID and language carry data. The reply is parsed as a
	 * LoadCardAnswer_DTO.
	 */
	public void restoreCardLoad(String cardLoadId, String serialNumber, String pickTransactionId, boolean isCascaisApp, RestoreCardLoadListener restoreCardLoadListener) {
		JSONObject body = new JSONObject();
		try {
			body.put("token", Webservices_DAL.this.authToken);
			body.put("cardLoadID", cardLoadId);
			// Empty strings, not nulls, keep these keys present in the body.
			body.put("sessionID", "");
			body.put("correlationID", "");
			body.put("language", Locale.getDefault().getLanguage());
			body.put("pickTransactionID", pickTransactionId);
			body.put("fromApplet", "");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Log.d(TAG1 + " -RCardLoad", "body: " + withoutToken(body.toString()));
		try {
			FirebaseAuth.getInstance().getCurrentUser().getIdToken(true)
					.addOnSuccessListener(getTokenResult -> {

						// Targets the same path as loadCard; only the body and the listener
						// differ.
						JsonObjectRequest wsCall = new JsonObjectRequest(Request.Method.POST, url + "/loadCard", body,
								response -> {
									Log.d(TAG, "restoreCardLoad: " + response);
									System.out.println(response);
									try {
										restoreCardLoadListener.restoreCardLoad(LoadCardAnswer_DTO.parse(response));
									} catch (Exception e) {
										System.out.println(e);
										restoreCardLoadListener.restoreCardLoadFail(e.getLocalizedMessage());
									}
								}, error -> {
							System.out.println(error);
							restoreCardLoadListener.restoreCardLoadFail(error.getLocalizedMessage());
						}) {
							@Override
							public Map<String, String> getHeaders() {
								Map<String, String> headers = new HashMap<>();
								headers.put("Content-Type", "application/json");
								headers.put("x-access-token", getTokenResult.getToken());
								headers.put("serial-number", serialNumber);
								headers.put("source", isCascaisApp ? "mobicascais" : "mobile");
								return headers;
							}

						};

						wsCall.setRetryPolicy(new DefaultRetryPolicy(
								20 * 1000,
								0,
								0f));

						queue.add(wsCall);
						queue.start();
					})
					.addOnFailureListener(e -> {
						if (restoreCardLoadListener != null) {
							restoreCardLoadListener.restoreCardLoadFail(e.getLocalizedMessage());
						}
					});
		} catch (Exception e) {
			System.out.println(e);
			restoreCardLoadListener.restoreCardLoadFail(e.getLocalizedMessage());
		}
	}

	public void unloadCard(String correlationId, String transactionId, String cardLoadId, String fromApplet, String serialNumber, boolean isCascaisApp, UnloadCardListener unloadCardListener) {
		System.out.println(fromApplet);
		JSONObject body = new JSONObject();
		try {
			body.put("token", Webservices_DAL.this.authToken);
			body.put("correlationID", correlationId);
			body.put("transactionID", transactionId);
			body.put("cardLoadID", cardLoadId);
			body.put("fromApplet", fromApplet);
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}

		try {
			FirebaseAuth.getInstance().getCurrentUser().getIdToken(true)
					.addOnSuccessListener(getTokenResult -> {

						// Posts the correlation, transaction and card load IDs and the applet
						// output to /undoLoadCard, and hands the parsed UnloadCardAnswer_DTO to
						// the listener.
						JsonObjectRequest wsCall = new JsonObjectRequest(Request.Method.POST, url + "/undoLoadCard", body,
								response -> {
									Log.d(TAG, "unloadCard: " + response);
									try {
										unloadCardListener.unloadCard(UnloadCardAnswer_DTO.parse(response));
									} catch (Exception e) {
										System.out.println(e);
										unloadCardListener.unloadCardFail(e.getLocalizedMessage());
									}
								}, error -> {
							System.out.println(error);
							unloadCardListener.unloadCardFail(error.getLocalizedMessage());
						}) {
							@Override
							public Map<String, String> getHeaders() {
								Map<String, String> headers = new HashMap<>();
								headers.put("Content-Type", "application/json");
								headers.put("x-access-token", getTokenResult.getToken());
								headers.put("serial-number", serialNumber);
								headers.put("source", isCascaisApp ? "mobicascais" : "mobile");
								return headers;
							}

						};

						wsCall.setRetryPolicy(new DefaultRetryPolicy(
								20 * 1000,
								0,
								0f));

						queue.add(wsCall);
						queue.start();
					})
					.addOnFailureListener(e -> {
						if (unloadCardListener != null) {
							unloadCardListener.unloadCardFail(e.getLocalizedMessage());
						}
					});
		} catch (Exception e) {
			System.out.println(e);
			unloadCardListener.unloadCardFail(e.getLocalizedMessage());
		}
	}
}
