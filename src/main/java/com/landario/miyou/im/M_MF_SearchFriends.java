/*
 * Builds a friend-search form with a sex spinner, an age-range spinner and name and number fields,
 * and on submit passes the trimmed texts and both choices to M_MF_SF_Users as intent extras. The
 * spinner listeners store the current choices in the sex and age fields, and the submit listener
 * reads them from there.
 */
package com.landario.miyou.im;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.landario.miyou.im.view.BaseActivity;

import java.util.LinkedHashMap;
import java.util.Map;

public class M_MF_SearchFriends extends BaseActivity {
	
	/**
	 * Chosen sex text. It is an empty string when the unrestricted first item is picked, and null
	 * until the sex spinner reports a selection.
	 */
	private String sex;
	/**
	 * Age range as "min,max" taken from getAgeItems, for example "16,25". It stays null until the
	 * age spinner reports a selection.
	 */
	private String age;
	private EditText noEdit;
	private EditText nameEdit;
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_user_view);
		initSexSpinner();
		initAgeSpinner();
		Button submitBtn =(Button)findViewById(R.id.search_user_form_submit);
		submitBtn.setOnClickListener(submitOnClickListener);
        noEdit=(EditText)findViewById(R.id.search_user_form_no);
        nameEdit=(EditText)findViewById(R.id.search_user_form_name);
	}

	/**
	 * 性别下拉框
	 */
	private void initSexSpinner(){
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerAdapter.clear();
		spinnerAdapter.add("不限");
		spinnerAdapter.add("男");
		spinnerAdapter.add("女");
        Spinner spinner=(Spinner)findViewById(R.id.search_user_form_sex);
        spinner.setPrompt("请选择");
        spinner.setAdapter(spinnerAdapter);
        spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){
           	public void onItemSelected(AdapterView<?> adapterView, View view,int position, long id) {
           		// Picking the first item yields "", so the search carries no sex value. The other
           		// two items pass through unchanged.
           		sex = ((String) adapterView.getItemAtPosition(position)).replace("不限", "");
           	}
           	public void onNothingSelected(AdapterView<?> arg0) {
           	}
        });
	}
	/**
	 * 年龄段下拉框
	 */
	private void initAgeSpinner(){
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerAdapter.clear();
		// Declared final so the listener below can look up the range for the picked label in the
		// same map that filled the adapter.
		final Map<String, String> ageItems = getAgeItems();
		for(String ageItemName:ageItems.keySet()){
			spinnerAdapter.add(ageItemName);
		}
        Spinner spinner=(Spinner)findViewById(R.id.search_user_form_age);
        spinner.setPrompt("请选择");
        spinner.setAdapter(spinnerAdapter);
        spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){
           	public void onItemSelected(AdapterView<?> adapterView, View view,int position, long id) {
           		age = ageItems.get((String) adapterView.getItemAtPosition(position));
           	}
           	public void onNothingSelected(AdapterView<?> arg0) {
           	}
        });
	}
	/**
	 * LinkedHashMap keeps insertion order, so the spinner lists the labels in the order put here.
	 * The open-ended ranges use 0 and 100 as bounds, so the last label maps to "36,100".
	 */
	private Map<String,String> getAgeItems(){
		Map<String,String> items=new LinkedHashMap<String,String>();
		items.put("不限","0,100");
		items.put("16岁以下","0,15");
		items.put("16岁至25岁","16,25");
		items.put("26岁至35岁","26,35");
		items.put("36岁以上","36,100");
		return items;
	}
	
	/**
	 * 查询结果按钮监听器
	 */
	private View.OnClickListener submitOnClickListener =new View.OnClickListener(){
		public void onClick(View view) {
			// Both values come only from the spinner listeners. Until both have fired, a click is
			// ignored and no message is shown.
			if(sex==null || age==null){
				return;
			}
			//页面跳转
			Intent intent=new Intent();
			Bundle bundle=new Bundle();
			String nameStr=nameEdit.getText().toString().trim();
			bundle.putString("name", nameStr);
			String noStr=noEdit.getText().toString().trim();
			bundle.putString("no", noStr);
			bundle.putString("sex", sex);
			bundle.putString("age", age);
			intent.setClass(M_MF_SearchFriends.this, M_MF_SF_Users.class);
			intent.putExtras(bundle);
			M_MF_SearchFriends.this.startActivity(intent);
		}
	};
}
