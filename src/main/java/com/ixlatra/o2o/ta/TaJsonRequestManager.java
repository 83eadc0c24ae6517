/*
 * Builds the "ta" app's REST requests. Each create method formats a path under mBaseUrl and
 * mServiceVersion, wraps it with an HTTP method, a name string and the caller's listeners in an
 * O2OJsonRequest, and returns it unsent. The single instance is created at class load and is also
 * stored in the base class's sInstance, so both getInstance calls return the same object.
 * initialize must run before requests are built, because it sets the app name on top of the base
 * configuration; TaAppController calls it at startup with a null config.
 */
package com.ixlatra.o2o.ta;

import com.android.volley.Request;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.ixlatra.o2o.common.O2OJsonRequest;
import com.ixlatra.o2o.common.O2OJsonRequestManager;
import com.ixlatra.o2o.ta.handleorders.GetCourseTimeParams;

import org.json.JSONObject;

public class TaJsonRequestManager extends O2OJsonRequestManager {
    //appeal results
    public static final String FIELD_KEY_APPEAL_RESULTS     = "results";
    //get results state id
    public static final String FIELD_KEY_APPEAL_STATEID     = "lessonAppealStatusId";
    //appeal details
    public static final String FIELD_KEY_APPEAL_DETAIL      ="details";

    /**
     * Created eagerly when the class loads; the constructor also makes it the base singleton.
     */
    private static TaJsonRequestManager sSoleInstance = new TaJsonRequestManager();

    public static TaJsonRequestManager getInstance() {
        return sSoleInstance;
    }

    /**
     * Protected so that only subclasses can create another instance, and each construction
     * overwrites sInstance with the newest one.
     */
    protected TaJsonRequestManager() {
        sInstance = this;
    }

    @Override
    public void initialize(JSONObject configObject) {
        super.initialize(configObject);

        // Assigned after the base initialize returns, so "ta" is the value that remains whatever
        // the base call sets.
        sSoleInstance.mAppName = "ta";
    }

    public O2OJsonRequest createTaInfoRequest(Listener<JSONObject> listener, ErrorListener errorListener) {
        // Every URL follows "%s/%d/...". With base B and version 2 this one is "B/2/ta/info", and
        // %d requires mServiceVersion to be an integer type.
        String url = String.format("%s/%d/ta/info", mBaseUrl, mServiceVersion);
        O2OJsonRequest request = new O2OJsonRequest(Request.Method.GET, url, "taInfo", listener, errorListener);
        return request;
    }

    public O2OJsonRequest createSearchArrangementsRequest(Listener<JSONObject> listener, ErrorListener errorListener) {
        // Asks for arrangements of type withTeacher in either of two statuses, passed as one
        // comma-separated value.
        String url = String.format("%s/%d/arrangement?type=withTeacher&status=choosing_success,contacting", mBaseUrl, mServiceVersion);
        O2OJsonRequest request = new O2OJsonRequest(Request.Method.GET, url, "getSearchArrangements",
                listener, errorListener);
        return request;
    }

    public O2OJsonRequest createPickingArrangementsRequest(Listener<JSONObject> listener, ErrorListener errorListener) {
        // Uses the same statuses with type withOptions. The unpaged
        // createGetGrabPendingOrderRequest builds the identical URL.
        String url = String.format("%s/%d/arrangement?type=withOptions&status=choosing_success,contacting", mBaseUrl, mServiceVersion);
        O2OJsonRequest request = new O2OJsonRequest(Request.Method.GET, url, "getPickingArrangements",
                listener, errorListener);
        return request;
    }

    public O2OJsonRequest createArrangementPickingDetailRequest(Listener<JSONObject> listener, ErrorListener errorListener,
                                                                int arrangementId) {
        // Example: arrangement 42 with version 2 gives "B/2/arrangement/42/pick".
        String url = String.format("%s/%d/arrangement/%d/pick", mBaseUrl, mServiceVersion, arrangementId);
        O2OJsonRequest request = new O2OJsonRequest(Request.Method.GET, url, "getArrangementPickingDetail",
                listener, errorListener);
        return request;
    }

    public O2OJsonRequest createPickArrangementRequest(Listener<JSONObject> listener, ErrorListener errorListener,
                                                                int arrangementId, int teacherId) {
        // A POST with both ids in the path and no body set here; arrangement 42 and teacher 7 give
        // ".../arrangement/42/pick/7".
        String url = String.format("%s/%d/arrangement/%d/pick/%d", mBaseUrl, mServiceVersion, arrangementId, teacherId);
        O2OJsonRequest request = new O2OJsonRequest(Request.Method.POST, url, "pickArrangement",
                listener, errorListener);
        return request;
    }

    public O2OJsonRequest createRejectArrangementRequest(Listener<JSONObject> listener, ErrorListener errorListener,
                                                         int arrangementId) {
        String url = String.format("%s/%d/arrangement/%d/reject", mBaseUrl, mServiceVersion, arrangementId);
        O2OJsonRequest request = new O2OJsonRequest(Request.Method.POST, url, "rejectArrangement",
                listener, errorListener);
        return request;
    }

    public O2OJsonRequest createStartWorkRequest(Listener<JSONObject> listener, ErrorListener errorListener, int start) {
        // start is sent unchanged as the statusId query value.
        String url=String.format("%s/%d/ta/status?statusId=%d",mBaseUrl,mServiceVersion,start);
        O2OJsonRequest request=new O2OJsonRequest(Request.Method.POST,url,"starwork",listener,errorListener);
        return request;
    }
    public O2OJsonRequest createCancelOrdersRequest(Listener<JSONObject> listener, ErrorListener errorListener, int arrangementId) {

        // A POST whose path alone selects the fail status for the arrangement; no body is set.
        String url=String.format("%s/%d/arrangement/%d/status/fail",mBaseUrl,mServiceVersion,arrangementId);
        O2OJsonRequest request=new O2OJsonRequest(Request.Method.POST,url,"createCancelOrdersRequest",listener,errorListener);
        return request;
    }

    public O2OJsonRequest createTeachingLocationRequest(Listener<JSONObject> listener,ErrorListener errorListener){
        String url=String.format("%s/%d/info/teachingLocation",mBaseUrl,mServiceVersion);
        O2OJsonRequest request=new O2OJsonRequest(Request.Method.GET,url,"createTeachingLocationRequest",listener,errorListener);
        return request;
    }

    public O2OJsonRequest createLessonRequest(Listener<JSONObject> listener,ErrorListener errorListener,int arrangeId){
        // arrangeId fills the last path segment of a POST, and no body is set here.
        String url=String.format("%s/%d/lesson/arrangement/%d",mBaseUrl,mServiceVersion,arrangeId);
        O2OJsonRequest request=new O2OJsonRequest(Request.Method.POST,url,"createLessonRequest",listener,errorListener);
        return request;
    }

    public O2OJsonRequest createGetCourseTimeRequest(Listener<JSONObject> listener, ErrorListener errorListener,
                                                     GetCourseTimeParams params) {
        // studentId arrives as a string and is added to the query only when it parses to a
        // positive int. Example: "17" gives studentCount 17 and "&studentId=17", while "", "0",
        // "-3" or "abc" leave studentCount at 0 and omit the filter.
        int studentCount = 0;
        if (params.getStudentId() != null && params.getStudentId().length() > 0) {
            try {
                // A parse failure is swallowed, so the count stays at 0.
                studentCount = Integer.parseInt(params.getStudentId());
            } catch (Exception e) {
                ;
            }
        }
        String url = null;
        if (params.getStudentId() != null && params.getStudentId().length() > 0 && studentCount > 0) {
            // The dates and ids are inserted with %s exactly as given, without URL encoding, so
            // any reserved characters in them pass through unchanged.
            url = String.format("%s/%d/lesson/time?startDate=%s&endDate=%s&teacherId=%s&studentId=%s",mBaseUrl,mServiceVersion,params.getStartDate(),params.getEndDate(),params.getTeacherId(),params.getStudentId());
        } else {
            url = String.format("%s/%d/lesson/time?startDate=%s&endDate=%s&teacherId=%s",mBaseUrl,mServiceVersion,params.getStartDate(),params.getEndDate(),params.getTeacherId());
        }
        O2OJsonRequest request = new O2OJsonRequest(Request.Method.GET, url, "createGetCourseTimeRequest",listener, errorListener);
        return request;
    }

    public O2OJsonRequest createGetStudentCourseRequest(Listener<JSONObject> listener, ErrorListener errorListener, int studentId) {
        String url = String.format("%s/%d/student/%d/course",mBaseUrl,mServiceVersion,studentId);
        O2OJsonRequest request = new O2OJsonRequest(Request.Method.GET, url, "createGetStudentCourseRequest",listener, errorListener);
        return request;
    }

    public O2OJsonRequest createGetMyStudentsRequest(Listener<JSONObject> listener,ErrorListener errorListener) {
        String url = String.format("%s/%d/students",mBaseUrl,mServiceVersion);
        O2OJsonRequest request = new O2OJsonRequest(Request.Method.GET, url, "GetMyStudents",listener,errorListener);
        return request;
    }

    public O2OJsonRequest createGetGrabPendingOrderRequest(Listener<JSONObject> listener,ErrorListener errorListener,int pageSize,int pageIndex) {
        // The arguments arrive as pageSize then pageIndex but are formatted with pageIndex first;
        // pageSize 20 and pageIndex 3 give "&pageIndex=3&pageSize=20".
        String url=String.format("%s/%d/arrangement?type=withOptions&status=choosing_success,contacting&pageIndex=%d&pageSize=%d",mBaseUrl,mServiceVersion,pageIndex,pageSize);
        O2OJsonRequest request = new O2OJsonRequest(Request.Method.GET,url,"GetGrabPendingOrders",listener,errorListener);
        return request;
    }

    public O2OJsonRequest createGetGrabPendingOrderRequest(Listener<JSONObject> listener,ErrorListener errorListener) {
        // The unpaged form sends no paging parameters.
        String url=String.format("%s/%d/arrangement?type=withOptions&status=choosing_success,contacting",mBaseUrl,mServiceVersion);
        O2OJsonRequest request = new O2OJsonRequest(Request.Method.GET,url,"GetGrabPendingOrders",listener,errorListener);
        return request;
    }


    public O2OJsonRequest createAppealsRequest(Listener<JSONObject> listener,ErrorListener errorListener,int pageSize,int pageIndex){
        // pageSize 10 and pageIndex 0 give "lesson/appeals?pageSize=10&pageIndex=0". The unpaged
        // overload below sends neither parameter.
        String url=String.format("%s/%d/lesson/appeals?pageSize=%d&pageIndex=%d",mBaseUrl,mServiceVersion,pageSize,pageIndex);
        O2OJsonRequest request=new O2OJsonRequest(Request.Method.GET,url,"GetGrabPendingOrders",listener,errorListener);
        return request;

    }
    public O2OJsonRequest createAppealsRequest(Listener<JSONObject> listener,ErrorListener errorListener){
        String url=String.format("%s/%d/lesson/appeals",mBaseUrl,mServiceVersion);
        O2OJsonRequest request=new O2OJsonRequest(Request.Method.GET,url,"GetGrabPendingOrders",listener,errorListener);
        return request;

    }

    public O2OJsonRequest createPickingStateRequest(Listener<JSONObject> listener,ErrorListener errorListener,int arrangementId){
        // A GET on the same pick path as createArrangementPickingDetailRequest; only the name
        // string differs.
        String url=String.format("%s/%d/arrangement/%d/pick",mBaseUrl,mServiceVersion,arrangementId);
        O2OJsonRequest request=new O2OJsonRequest(Request.Method.GET,url,"PickingStateReq",listener,errorListener);
        return request;
    }


    public O2OJsonRequest createUpdateAppealStateRequest(Listener<JSONObject> listener,ErrorListener errorListener,long id){
        // id is a long and %d prints it in full, so 5000000000 gives
        // ".../lesson/appeal/5000000000".
        String url=String.format("%s/%d/lesson/appeal/%d",mBaseUrl,mServiceVersion,id);
        O2OJsonRequest request=new O2OJsonRequest(Request.Method.POST,url,"UpdateAppealState",listener,errorListener);
        return request;
    }
}
