package com.mivorio.dev396765.app385832;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher, "activity 000": it lists the stations and starts the one that is chosen.
 * Every station screen names it as its parent.
 */
public class HomeActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

	/**
	 * The station screens, in the order of their radio_playlist_K numbers.
	 */
	static final String[] STATIONS = {
		"190602", "190601", "114683", "114678", "114679", "114681", "114682", "71259", "71260", "71261",
		"71262", "71263", "71264", "71265", "71266", "71267", "71268", "71269", "71270", "71271",
		"71272", "71273", "71274", "71275", "71276", "71277", "71278", "71279", "71280", "71281",
		"71282", "71283", "71284", "71285", "71286", "71287", "71288", "71289", "71290", "71292",
		"71293", "71294", "71295", "71296", "71297", "71298", "71299", "71300", "71301", "71302",
		"71303", "71304", "71305", "71306", "71307", "71308", "71309", "71310", "71311", "71312",
		"71313", "71314", "71315", "71316", "71317", "71318", "71319", "71320", "71324", "71326",
		"71327", "71328", "71329", "71330", "71331", "71332", "71333", "71334", "71335", "71336",
		"71337", "71338", "71339", "71340", "71341", "71342", "71343", "71344", "82455", "82456",
		"82457", "82458", "82459", "82460", "86599", "86600", "114541", "114542", "114543", "114680",
		"168029", "190592", "190593", "190594", "190595", "190596", "190603", "190605", "190608", "190609",
		"190612", "190620", "259136", "259137", "259138", "114676", "114677",
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String[] titles = new String[STATIONS.length];
		for (int i = 0; i < STATIONS.length; i++) {
			titles[i] = getString(getResources().getIdentifier("Radio" + STATIONS[i] + "_activity_title", "string", getPackageName()));
		}
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(this);
		setContentView(list);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		startActivity(new Intent().setClassName(this, getPackageName() + ".Radio" + STATIONS[position]));
	}
}
