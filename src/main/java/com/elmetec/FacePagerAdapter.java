/*
 * Three-page face picker for a ViewPager. Each page inflates a grid backed by a FaceAdapter
 * holding one of three 21-name arrays. A click inserts the name in brackets into the EditText at
 * the cursor and covers that text with an ImageSpan of the drawable; each page's last cell deletes
 * backwards instead. The click handler picks the array from page, not from the grid clicked, so
 * the owner must call setPage when the pager changes page and setEditText before any click.
 */
package com.elmetec;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.text.Editable;
import android.text.Spannable;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.brilatra.R;

/**
 * 显示哪一页的表情图片.
 */
public class FacePagerAdapter extends  PagerAdapter {

	public LayoutInflater inflater;
	public Context context;
	int page = 0;
	
	/**
	 * Each page lists exactly 21 names, matching FaceAdapter's fixed count. The last entry is
	 * d_delete, and d_empty cells ignore clicks.
	 */
	String[] pageOneFaces =  {
	    "d_hehe","d_jiyan","d_huaxin","d_keai","d_ku","d_lei","d_haixiu",
	    "d_weiqu","d_kelian","d_touxiao","d_nu","d_haha","d_xixi","d_chijing",
	    "d_qinqin","d_shiai","d_yinxian","d_guzhang","d_beishang","d_yiwen","d_delete"};
	
	String[] pageTwoFaces =  {
	    "d_xu","d_han","d_kun","d_dahaqi","d_shuijiao","d_sikao","d_chanzui",
	    "d_ding","d_heixian","d_landelini","d_numa","d_shayan","d_shiwang",
	    "d_bishi","d_tu","d_wabishi","d_yun","d_zhuakuang","d_bizui","d_baibai","d_delete"};
	
	String[] pageThreeFaces =  {
	    "d_shuai","d_zhutou","d_aini","d_buyao","d_ok","d_good","d_ruo",
	    "d_lai","d_woshou","d_ye","d_baoquan","d_xinsui","d_xin","d_empty",
	    "d_empty","d_empty","d_empty","d_empty","d_empty","d_empty","d_delete"};
	
	public EditText edittext;
	
	String[] faces;
	
	public FacePagerAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		this.context = context;
		// Starting at page one means a page outside 0 to 2 reuses whichever array was chosen last.
		this.faces = pageOneFaces;
	}
	
	public void setPage(int page){this.page = page;}
	
	public void setEditText(EditText edittext){this.edittext = edittext;}
	
	@Override
	public Object instantiateItem(View container, int position) {
		View v = inflater.inflate(R.layout.letter_pager, null);
		GridView gridView = (GridView)v.findViewById(R.id.gridview);
		FaceAdapter faceAdapter = new FaceAdapter(context);
		// getCount returns 3, so only positions 0 to 2 reach here.
		if(position==0)faceAdapter.setFaces(pageOneFaces);
		if(position==1)faceAdapter.setFaces(pageTwoFaces);
		if(position==2)faceAdapter.setFaces(pageThreeFaces);
		gridView.setAdapter(faceAdapter);
		gridView.setOnItemClickListener(new ItemClickListener());
		((ViewPager)container).addView(v);
		return v;
	}
	
	private class ItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
			Log.i("click","click"+position+"page:"+page);
			switch (page) {
				case 0:
					faces = pageOneFaces;
					break;
				case 1:
					faces = pageTwoFaces;
					break;
				case 2:
					faces = pageThreeFaces;
					break;
				default:
					break;
			}
			
			//对应的文件名
			String str = faces[position];
			
			if(str.equals("d_empty")) return;
			if(str.equals("d_delete")) {
				EditDelete();
				return;
			}
			
			String packageName = context.getApplicationInfo().packageName;
			//对应的真实ID
			int resId = context.getResources().getIdentifier(str, "drawable", packageName);
			int beginSel = edittext.getSelectionStart();//获取当前光标位置，以便动态添加图片
			// insert returns the same Editable, so the span below covers exactly the text just
			// added. Example: cursor 4 and "d_ok" insert "[d_ok]", 6 characters, so the span
			// covers 4 to 10 and the cursor moves to 10.
			Spannable spannable = edittext.getText().insert(beginSel,"["+str+"]");
			Drawable drawable = context.getResources().getDrawable(resId);
			// The drawable is sized to a 28 dp square so it sits in line with the text.
			drawable.setBounds(0, 0, dip2px(28), dip2px(28));  
			//要让图片替代指定的文字就要用ImageSpan
			ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);//ImageSpan.ALIGN_BASELINE 基线对齐  
			//开始替换，注意第2和第3个参数表示从哪里开始替换到哪里替换结束（start和end）  
			spannable.setSpan(span, beginSel, beginSel+("["+str+"]").length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			edittext.setText(spannable);
			//将此次插入图片后的光标的位置增加到刚插入图片后的位置上
			edittext.setSelection(beginSel + ("["+str+"]").length());  
		}
	}
	
	public int dip2px(float dpValue) {
		float density = context.getResources().getDisplayMetrics().density;
	    // Adding 0.5 rounds to the nearest pixel: 28 dp at density 1.5 gives 42.5, truncated to 42
	    // px.
	    return (int) (dpValue * density + 0.5f);
	}
	
	public void log(String info){
		Log.i("log",info);
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager)container).removeView((View)object);
	}

	@Override
	public void finishUpdate(View container) {
		
	}

	@Override
	public int getCount() {
		return 3;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view itself, so identity comparison is enough.
		return view == (View)object;
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
	}

	@Override
	public Parcelable saveState() {
		// No pager state is saved or restored.
		return null;
	}

	@Override
	public void startUpdate(View container) {
		
	}
	
	
	/**
	 * Deletes the character before the cursor. If that character is "]", it removes everything
	 * from the last "[" before the cursor up to the cursor, so a whole face tag goes at once.
	 * Example: "ab[d_ok]" with the cursor at 8 deletes 2 to 8, leaving "ab". A "]" with no "["
	 * before it deletes nothing, and a cursor at 0 returns at once.
	 */
	public void EditDelete(){
		 int beginSel = edittext.getSelectionStart();
		 if(beginSel == 0) return;
		 String text = edittext.getText().toString().substring(0, beginSel);
		 String m = text.substring(beginSel-1, beginSel);
		 Editable editable = edittext.getText();
		 if(m.equals("]")){
			 int position = text.lastIndexOf("[");
			 if(position != -1) {
				 editable.delete(position, beginSel);
			 }
		 }else{
			 editable.delete(beginSel-1, beginSel); 
		 }
	}
}
