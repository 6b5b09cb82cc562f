/*
 * Marks the selected bottom tab by swapping icons, and stops MyPlayer unless the index is 1. For
 * each of five names, showTab looks up a view id ending in "_icon" and a drawable, giving the
 * selected index its "2" drawable. The context must be the Activity that holds those views.
 */
package tools;

import android.app.Activity;
import android.content.Context;
import android.widget.ImageView;

import com.brilatra.HallFragment;
import com.almefen.MyPlayer;

public class Tab {

	User user;
	public static Context context;

	public static boolean POP = false;
	public static boolean SHOW = true;
	public static long second;

	public HallFragment hall_fragment;

	public Tab(Context c) {
		Tab.context = c;
		user = new User(context);
	}

	public void setHall(HallFragment fragment) {
		hall_fragment = fragment;
	}
	
	// 切换底部标签图标，选中项使用高亮图标
		public void showTab(int i) {
			
			if(i == 1){
				
			}else{
				MyPlayer player = MyPlayer.getInstance(context);
				player.Stop();
			}
			
			String pkName = context.getApplicationInfo().packageName;
			
			String[] array = { "main_hall", "main_feed", "main_talk", "main_letter", "main_home" };
			
			for (int k=0; k<array.length; k++) {
				int id = context.getResources().getIdentifier(array[k]+"_icon", "id", pkName);
				int pic = context.getResources().getIdentifier(array[k], "drawable", pkName);
				
				// For i = 2, main_talk_icon gets main_talk2 and the other four get their plain
				// drawables; an index outside 0 to 4 highlights none.
				if(k == i){
					pic = context.getResources().getIdentifier(array[k] + "2", "drawable", pkName);
				}
				
				ImageView icon = (ImageView) ((Activity)context).findViewById(id);
				icon.setImageResource(pic);
			}

		}

}
