/*
 * Keeps a single process-wide store of three in-memory arrangement lists: search, picking and
 * grab-pending. Picking entries are ArrangementPickingDetail objects whose getInfo() is the
 * Arrangement. The lists are filled by Volley requests built by TaJsonRequestManager: bulk fetches
 * replace a list, and newPickingArrangementArrived prepends a single fetched arrangement.
 * removeArrangement and pickingArrangementIsChoosed change the lists when arrangements leave or
 * finish picking. After a change, a broadcast sent through AppController carries a fixed action
 * string, which receivers use to refresh counts.
 */
package com.ixlatra.o2o.ta.entity;

import android.content.Intent;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixlatra.o2o.common.AppController;
import com.ixlatra.o2o.common.O2OJsonRequest;
import com.ixlatra.o2o.common.O2OJsonResponse;
import com.ixlatra.o2o.common.entity.ArrangementStatus;
import com.ixlatra.o2o.common.entity.IdNamePair;
import com.ixlatra.o2o.common.entity.Parent;
import com.ixlatra.o2o.ta.TaAppController;
import com.ixlatra.o2o.ta.TaJsonRequestManager;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArrangementManager {
	/**
	 * Created eagerly; the private constructor leaves getInstance as the only access.
	 */
	private static final ArrangementManager sInstance = new ArrangementManager();
	
	public static ArrangementManager getInstance() {
		return sInstance;
	}
	
	/**
	 * Clears all three lists without sending any broadcast, so listeners keep their old counts
	 * until the next change.
	 */
	public void resetArrangementData(){
		mSearchArrangements.clear();
		mPickingArrangements.clear();
		mGrabPendingArrangements.clear();
	}

	private ArrangementManager() { }
	
	private ArrayList<Arrangement> mSearchArrangements = new ArrayList<Arrangement>();
	private ArrayList<ArrangementPickingDetail> mPickingArrangements = new ArrayList<ArrangementPickingDetail>();
	private ArrayList<Arrangement> mGrabPendingArrangements = new ArrayList<Arrangement>();
	
	/**
	 * Each getter copies into a new array sized to the list. Later list changes do not alter the
	 * returned array, though the elements are shared.
	 */
	public Arrangement[] getSearchArrangements() {
		Arrangement[] result = new Arrangement[mSearchArrangements.size()];
		return mSearchArrangements.toArray(result);
	}

	public ArrangementPickingDetail[] getPickingArrangements() {
		ArrangementPickingDetail[] result = new ArrangementPickingDetail[mPickingArrangements.size()];
		return mPickingArrangements.toArray(result);
	}
	
	public Arrangement[] getGrabPendingArrangements() {
		Arrangement[] result = new Arrangement[mGrabPendingArrangements.size()];
		return mGrabPendingArrangements.toArray(result);
	}

	public int getSearchArrangementCount() {
		return mSearchArrangements.size();
	}
	
	public int getPickingArrangementCount() {
		return mPickingArrangements.size();
	}

	public int getGrabPendingArrangementCount() {
		return mGrabPendingArrangements.size();
	}
	
	/**
	 * Searches picking first, then search, then grab-pending, and returns the first match. An id
	 * present in several lists resolves to the picking copy. Returns null when no list has it.
	 */
	public Arrangement getArrangement(int id) {
		for (ArrangementPickingDetail pickingArrangement : mPickingArrangements) {
			if (pickingArrangement.getInfo().getId() == id) {
				return pickingArrangement.getInfo();
			}
		}
		for (Arrangement searchArrangement : mSearchArrangements) {
			if (searchArrangement.getId() == id) {
				return searchArrangement;
			}
		}
		for (Arrangement grabPendingArrangement : mGrabPendingArrangements) {
			if (grabPendingArrangement.getId() == id) {
				return grabPendingArrangement;
			}
		}
		return null;
	}

	public ArrangementPickingDetail getPickingArrangement(int id) {
		for (ArrangementPickingDetail pickingArrangement : mPickingArrangements) {
			if (pickingArrangement.getInfo().getId() == id) {
				return pickingArrangement;
			}
		}
		return null;
	}

	/**
	 * Removes at most one match per list and sends only the broadcast for each list that changed.
	 * The break right after remove is needed because continuing the for-each after a removal
	 * throws ConcurrentModificationException.
	 */
	public void removeArrangement(int id) {
		for (ArrangementPickingDetail pickingDetail:mPickingArrangements){
			if (pickingDetail.getInfo().getId()==id){
				mPickingArrangements.remove(pickingDetail);
				sendUpdatePickingArrangementCountBroadcast();
				break;
			}
		}
		for (Arrangement arrangement:mSearchArrangements){
			if (arrangement.getId()==id){
				mSearchArrangements.remove(arrangement);
				sendUpdateSearchArrangementCountBroadcast();
				break;
			}
		}
		for (Arrangement arrangement:mGrabPendingArrangements){
			if (arrangement.getId()==id){
				mGrabPendingArrangements.remove(arrangement);
				sendUpdateUndealPendingArrangementCountBroadcast();
				break;
			}
		}
	}
	
	public void pickingArrangementIsChoosed(Arrangement arrangement) {
		
		if (arrangement == null) {
			return;
		}
		
		// A PICKING arrangement is first switched by choosed(), which sets CHOOSING_SUCCESS and
		// calls back into this method; that second call does the moving. The return stops this
		// first call from doing it again.
		if (arrangement.getStatus().getId() == ArrangementStatus.PICKING.getId()) {
			arrangement.choosed();
			return;
		}
		
		// Any status other than CHOOSING_SUCCESS is ignored.
		if (arrangement.getStatus().getId() != ArrangementStatus.CHOOSING_SUCCESS.getId()) {
			return;
		}
		
		boolean pickingArrangementCountChanged = false;
		// The break after remove avoids ConcurrentModificationException and removes only the first
		// entry with this id.
		for (ArrangementPickingDetail pickingDetail : mPickingArrangements) {
			if (pickingDetail.getInfo().getId() == arrangement.getId()) {
				mPickingArrangements.remove(pickingDetail);
				pickingArrangementCountChanged = true;
				break;
			}
		}

		// An arrangement already in grab-pending is not added twice. Only the picking-count
		// broadcast is sent, and only if something was removed above.
		for (Arrangement grabPendingArrangement : mGrabPendingArrangements) {
			if (grabPendingArrangement.getId() == arrangement.getId()) {
				if (pickingArrangementCountChanged) {
					sendUpdatePickingArrangementCountBroadcast();
				}
				return;
			}
		}
		mGrabPendingArrangements.add(arrangement);

		sendUpdateUndealPendingArrangementCountBroadcast();		
		if (pickingArrangementCountChanged) {
			sendUpdatePickingArrangementCountBroadcast();
		}
	}

	/**
	 * newPickingArrangementArrived inserts at index 0, so this returns the most recent such
	 * arrival. Returns null when the list is empty.
	 */
	public ArrangementPickingDetail findNextPickingArrangement() {
		if (mPickingArrangements.size() > 0) {
			return mPickingArrangements.get(0);
		}
		return null;
	}
	
	/**
	 * Fetches the detail for one id. The response callback decides which list, if any, receives
	 * it; the list changes only after the request completes, not when this method returns.
	 */
	public void newPickingArrangementArrived(int arrangementId) {
		O2OJsonRequest request = TaJsonRequestManager.getInstance().
				createArrangementPickingDetailRequest(new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject jsonObject) {
						O2OJsonResponse response = new O2OJsonResponse(jsonObject);
						if (response.isSuccessful()) {
							ArrangementPickingDetail detail = new ArrangementPickingDetail(response.getData());
							//searchArrangement
							int typeId = detail.getInfo().getType().getId();
							int statusId = detail.getStatus().getId();
							// Type id 1 with status NEW, CHOOSING_SUCCESS or CONTACTING goes to
							// the front of the search list. Type id 2 with NEW, PICKING or
							// DISPATCHING goes to the front of the picking list. Any other
							// combination is dropped silently. The status tested is the detail's
							// own, not the wrapped arrangement's.
							if (typeId == 1) {
								if (ArrangementStatus.NEW.getId() == statusId
										|| ArrangementStatus.CHOOSING_SUCCESS.getId() == statusId
										|| ArrangementStatus.CONTACTING.getId() == statusId) {
									mSearchArrangements.add(0, detail.getInfo());
									sendNewSearchArrangementArrivedBroadcast(arrangementId);
									sendUpdateSearchArrangementCountBroadcast();
									TaAppController.getInstance().notifyNewSearchArrange();
								}
							} else if (typeId == 2){
								if (ArrangementStatus.NEW.getId() == statusId
										|| ArrangementStatus.PICKING.getId() == statusId
										|| ArrangementStatus.DISPATCHING.getId() == statusId){
									mPickingArrangements.add(0, detail);
									sendNewPickingArrangementArrivedBroadcast(arrangementId);
									sendUpdatePickingArrangementCountBroadcast();
									TaAppController.getInstance().notifyNewPickingArrange();
								}
							}
						} else {
							Log.d("fetch new arrangement picking detail", response.getMessage());
						}

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (error.getMessage() != null){
							Log.d("fetch new arrangement picking detail", error.getMessage());
						}
					}
				}, arrangementId);
		request.commit();
	}

	/**
	 * On success the whole search list is replaced by the parsed results. On an unsuccessful
	 * response or a network error the old list is kept and only a log line is written.
	 */
	public void fetchSearchArrangements() {
        O2OJsonRequest request = TaJsonRequestManager.getInstance().
			createSearchArrangementsRequest(new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject jsonObject) {
					O2OJsonResponse response = new O2OJsonResponse(jsonObject);
					if (response.isSuccessful()) {
						mSearchArrangements.clear();
						mSearchArrangements.addAll(parseArrangements(response.getData()));
						sendUpdateSearchArrangementCountBroadcast();

					} else {
						Log.d("fetch ta search arrangements", response.getMessage());
					}

				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					if (error.getMessage() != null){
						Log.d("fetch ta search arrangements", error.getMessage());
					}
				}
			});
        request.commit();
	}
	
	/**
	 * Same replace-on-success pattern for grab-pending. An unsuccessful response is neither logged
	 * nor broadcast.
	 */
	public void fetchGrabPendingArrangements() {
        O2OJsonRequest request = TaJsonRequestManager.getInstance().
			createGetGrabPendingOrderRequest(new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject jsonObject) {
					O2OJsonResponse response = new O2OJsonResponse(jsonObject);
					if (response.isSuccessful()) {
						mGrabPendingArrangements.clear();
						mGrabPendingArrangements.addAll(parseArrangements(response
								.getData()));
						sendUpdateUndealPendingArrangementCountBroadcast();

					}

				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					if (error.getMessage() != null){
						Log.d("fetch ta info", error.getMessage());
					}
				}
			});
        request.commit();
	}

	
	/**
	 * Parses each element of the "results" array into an Arrangement. On JSONException it returns
	 * the arrangements parsed before the failure.
	 */
	private ArrayList<Arrangement> parseArrangements(JSONObject jsonObject) {
		ArrayList<Arrangement> arrangements = new ArrayList<Arrangement>();
		
		try {
			JSONArray jsonArray = jsonObject.optJSONArray("results");
			for (int i = 0; i < jsonArray.length(); ++i) {
				JSONObject obj = jsonArray.getJSONObject(i);
				Arrangement arrangement = new Arrangement(obj);
				arrangements.add(arrangement);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return arrangements;
	}
	
	/**
	 * Receivers must register these exact action strings and read the "arrangementId" extra;
	 * renaming either breaks them.
	 */
	private void sendNewPickingArrangementArrivedBroadcast(int arrangementId) {
		Intent intent = new Intent();
		intent.setAction("new_picking_arrangement_arrived");
		intent.putExtra("arrangementId", arrangementId);
		AppController.getInstance().sendBroadcast(intent);
	}

	private void sendNewSearchArrangementArrivedBroadcast(int arrangementId){
		Intent intent = new Intent();
		intent.setAction("new_search_arrangement_arrived");
		intent.putExtra("arrangementId", arrangementId);
		AppController.getInstance().sendBroadcast(intent);
	}

	private void sendUpdatePickingArrangementCountBroadcast() {
		Intent intent = new Intent();
		intent.setAction("picking_arrangement_count_changed");
		AppController.getInstance().sendBroadcast(intent);
	}
	
	private void sendUpdateSearchArrangementCountBroadcast() {
		Intent intent = new Intent();
		intent.setAction("search_arrangement_count_changed");
		AppController.getInstance().sendBroadcast(intent);
	}

	/**
	 * This action is sent for any change in grab-pending size, including additions and full
	 * refreshes, not just removals.
	 */
	private void sendUpdateUndealPendingArrangementCountBroadcast() {
		Intent intent = new Intent();
		intent.setAction("grabpending_removed");
		AppController.getInstance().sendBroadcast(intent);
	}
	
	/**
	 * Appends one fixed sample arrangement, with status NEW, type id 1 and no option teachers, to
	 * the end of the picking list. It sends no broadcast.
	 */
	public void mockTest() {
		IdNamePair searchType = new IdNamePair(1, "通过推荐");
		IdNamePair grade = new IdNamePair(1, "高一");
		IdNamePair course = new IdNamePair(1, "数学");
		Parent parent = new Parent(11, "test_parent", "13800000000", 
				"http://cdn.example/avatar.jpeg", "female");
		String[] courses = {"语文","数学"};
		TaStudent student = new TaStudent(10114, "李华", 
				"http://cdn.example/avatar.jpeg", "13800000001", "勤奋好学", "人大附中",
				grade, "female" , "", "示例路1号", courses);
		ArrangementOption option = new ArrangementOption(0, grade, course, "female", "西城区", "周末／平时下午", "明星老师");
		Arrangement info = new Arrangement(1, ArrangementStatus.NEW, searchType, 1001, Calendar.getInstance(), parent, student, option, true);
		mPickingArrangements.add(new ArrangementPickingDetail(new ArrangementPickingDetail.OptionTeacher[0], info));
	}
}
