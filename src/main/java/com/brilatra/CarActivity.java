/*
 * A car cost calculator: the fields start with fixed default amounts, and the title button
 * computes one derived amount, writes it into c_gouzhishui, and shows the sum of all seven fields
 * in an alert.
 */
package com.brilatra;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.my.MyActivity;
import com.my.MyEditText;

import tools.Alert;
import tools.User;

public class CarActivity extends MyActivity {
	Context context;
	String response;
	
	MyEditText c_car,c_gouzhishui,c_baoxian,c_shangpai,c_chechuan,c_qiang,c_shuangbao;
	
	@Override 
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.car); 

		context=this;
		user=new User(this);
		
		c_car=(MyEditText)findViewById(R.id.c_car);
		c_gouzhishui=(MyEditText)findViewById(R.id.c_gouzhishui);
		c_baoxian=(MyEditText)findViewById(R.id.c_baoxian);
		c_shangpai=(MyEditText)findViewById(R.id.c_shangpai);
		c_chechuan=(MyEditText)findViewById(R.id.c_chechuan);
		c_qiang=(MyEditText)findViewById(R.id.c_qiang);
		c_shuangbao=(MyEditText)findViewById(R.id.c_shuangbao);
		
		c_car.setText("293000");
		c_chechuan.setText("480");
		c_shangpai.setText("120");
		c_baoxian.setText("7000");
		c_qiang.setText("950");
		c_shuangbao.setText("0");
	}
	
	public int get(MyEditText t){
		// Returns 0 if a field is empty or not an integer.
		try {
			return Integer.parseInt(t.getText().toString());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
	
	public void ShowTotal(){
		//购置税
		int car=get(c_car);
		// The price is divided by 1.13, multiplied by 0.1 and truncated; with the default 293000
		// this gives 293000/1.13*0.1 ≈ 25929.2, so 25929.
		int gouzhishui= (int) ((double)car/(double)(1+0.13)*0.1);
		c_gouzhishui.setText(""+gouzhishui);
				
		// The derived value is read back from its field, so the defaults give
		// 293000+25929+7000+120+480+950+0 = 327479.
		int price=car+get(c_gouzhishui)+get(c_baoxian)+get(c_shangpai)+get(c_chechuan)+get(c_qiang)+get(c_shuangbao);
		Alert.show(context, ""+price);
	}
	
	public void onClick(View v) {
		int id=v.getId();
		switch(id){
		case R.id.title_button:
			ShowTotal();
			break;
		}
	}
}
