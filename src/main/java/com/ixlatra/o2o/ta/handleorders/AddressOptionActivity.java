/*
 * Lets a teacher pick a teaching location and hands the choice back to the calling screen with
 * result code 100. onCreate first resolves the teacher from the "teacherId" extra. It then either
 * reuses the location bean cached in TeachingLocationBeanModel or fetches it behind a progress
 * dialog. setData flattens everything into one group list, and updateView installs it in an
 * AddressOptionExpandableListAdapter. A group click returns a TeachingLocationBean.Data.Location
 * and a child click returns a Location.Children, each keyed by its class's simple name.
 */
package com.ixlatra.o2o.ta.handleorders;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixlatra.o2o.common.O2OJsonRequest;
import com.ixlatra.o2o.common.entity.CourseLocation;
import com.ixlatra.o2o.common.view.ActionBarActivityUMengAnalytics;
import com.ixlatra.o2o.common.view.O2OActionBar;
import com.ixlatra.o2o.common.view.O2ODialogManager;
import com.ixlatra.o2o.ta.R;
import com.ixlatra.o2o.ta.TaJsonRequestManager;
import com.ixlatra.o2o.ta.entity.TaInfo;
import com.ixlatra.o2o.ta.entity.TaTeacher;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AddressOptionActivity extends ActionBarActivityUMengAnalytics {

	/**
	 * Flat list shown as groups, in this order: optional default entry, optional "常用地址" header
	 * with its entries, the "更多地址" header, then every fetched location. The header rows are built
	 * without setId, and the group click handler checks the id to tell them from real entries.
	 */
	private List<TeachingLocationBean.Data.Location> newLocations;

	private ExpandableListView listView;
	
	private TeachingLocationBean bean;
	
	private TaTeacher taTeacher;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_address_option);
		new O2OActionBar(this).setTitle(R.string.title_activity_address_option);
		// Must run before initData, because setData reads taTeacher.
		handlerIntent(getIntent());
		// Runs before initView. With a cached bean, newLocations is already filled when initView
		// calls updateView; while a fetch is pending it is still null, so updateView does nothing
		// until the response arrives.
		initData();
		initView();
	}
	
	private void handlerIntent(Intent intent) {
		if (intent != null) {
			// A missing extra yields teacher id 0.
			int teacherId = intent.getIntExtra("teacherId", 0);
			taTeacher = TaInfo.getInstance().getTeacher(teacherId);
		}
	}
	
	private void initData() {
		bean = TeachingLocationBeanModel.getInstance().getBean();
		// The cache counts as usable only when data and results are both present; otherwise the
		// list is fetched.
		if (bean == null || bean.getData() == null || bean.getData().getResults() == null) {
			O2ODialogManager.show(this);
			fetchTeachingLocations();
		} else {
			setData();
		}
	}
	
	private void setData() {
		newLocations = new ArrayList<TeachingLocationBean.Data.Location>();
		List<TeachingLocationBean.Data.Location> locations = bean.getData().getResults();
		
		// Location is an inner class of Data, which is an inner class of TeachingLocationBean, so
		// throwaway outer instances are needed just to construct one.
		TeachingLocationBean.Data.Location defLoc = (new TeachingLocationBean()).new Data().new Location();
		CourseLocation defaultLocation = taTeacher.getDefaultTeachingLocation();
		if (defaultLocation != null) {
			defLoc.setId(defaultLocation.getId());
			// The "[默认]" prefix marks the default entry; only its school name is shown.
			defLoc.setName("[默认]" + defaultLocation.getSchoolName());
			newLocations.add(defLoc);
		}
		
		TaTeacher.TeachingLocation[] oftenUsedLocations = taTeacher.getOftenUsedTeachingLocations();
		if (oftenUsedLocations != null && oftenUsedLocations.length != 0) {
			TeachingLocationBean.Data.Location oftenUsedText = (new TeachingLocationBean()).new Data().new Location();
			oftenUsedText.setName("常用地址");
			newLocations.add(oftenUsedText);
			for (TaTeacher.TeachingLocation usedLocation : oftenUsedLocations) {
				TeachingLocationBean.Data.Location usedLoc = (new TeachingLocationBean()).new Data().new Location();
				usedLoc.setId(usedLocation.getId());
				// Shown as parent name and name separated by two tabs.
				usedLoc.setName(usedLocation.getParentName() + "\t\t" + usedLocation.getName());
				newLocations.add(usedLoc);
			}
		}
		
		TeachingLocationBean.Data.Location moreText = (new TeachingLocationBean()).new Data().new Location();
		moreText.setName("更多地址");
		newLocations.add(moreText);
		
		// Example: a default entry, two often-used locations and five fetched ones give 1 + 1 + 2
		// + 1 + 5 = 10 groups.
		newLocations.addAll(locations);
	}
	
	private void fetchTeachingLocations() {
		O2OJsonRequest request = TaJsonRequestManager.getInstance().createTeachingLocationRequest(new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// A response that arrives after the screen started closing is dropped, and the
				// dialog is left alone.
				if (!isFinishing()) {
					O2ODialogManager.dismiss();
					if (response != null) {
						TeachingLocationBean locationBean = JSON.parseObject(response.toString(), TeachingLocationBean.class);
						// Caching the bean lets the next visit to this screen skip the network.
						TeachingLocationBeanModel.getInstance().setBean(locationBean);
						bean = locationBean;
						// A body without data or results (an error answer) leaves the list empty.
						if (bean.getData() != null && bean.getData().getResults() != null) {
							setData();
							updateView();
						}
					}
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// The error path dismisses the dialog and shows a toast without checking
				// isFinishing.
				O2ODialogManager.dismiss();
				Toast.makeText(AddressOptionActivity.this, getString(R.string.message_network_exception), Toast.LENGTH_LONG).show();
			}

		});
		request.commit();
	}
	
	private void initView() {
		listView = (ExpandableListView) findViewById(R.id.list_id);
		
		//BaseExpandableListAdapter默认显示group时，会加上一个指示器，先去掉group的指示器。
		listView.setGroupIndicator(null);
		updateView();
		
		listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				AddressOptionExpandableListAdapter adapter = (AddressOptionExpandableListAdapter) listView.getExpandableListAdapter();
				TeachingLocationBean.Data.Location location = (TeachingLocationBean.Data.Location) adapter.getGroup(groupPosition);
				// Rows with id 0 (the headers) fall through to the default group handling, which
				// expands or collapses the group.
				if (location == null || location.getId() == 0) {
					return false;
				}
				Intent data = new Intent();
				Bundle bundle = new Bundle();
				bundle.putSerializable(TeachingLocationBean.Data.Location.class.getSimpleName(), location);
				data.putExtras(bundle);
				// The caller tells a group result from a child result by which bundle key is
				// present.
				setResult(100, data);
				finish();
				return false;
			}
		});
		
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				AddressOptionExpandableListAdapter adapter = (AddressOptionExpandableListAdapter) listView.getExpandableListAdapter();
				adapter.setChildSelect(groupPosition,childPosition);
	
				Intent data = new Intent();
				Bundle bundle = new Bundle();
				TeachingLocationBean.Data.Location.Children children = (TeachingLocationBean.Data.Location.Children) adapter.getChild(groupPosition, childPosition);
				bundle.putSerializable(TeachingLocationBean.Data.Location.Children.class.getSimpleName(), children);
				data.putExtras(bundle);
				setResult(100, data);
				finish();
				return false;
			}
		});
	}
	
	private void updateView() {
		// A pending fetch or an empty result leaves the list without an adapter.
		if (newLocations == null || newLocations.size() == 0) {
			return;
		}
		listView.setAdapter(new AddressOptionExpandableListAdapter(newLocations));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

}
