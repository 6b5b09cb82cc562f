/*
 * Shows a voice message bubble with its length as N'' and an icon that animates while playing. The
 * android:tag attribute picks the layout and icons: "in", "out", or the default for anything else.
 * A click hands the bubble to the MyPlayer singleton, which then calls UI with the seconds
 * remaining. For "in" and "out" bubbles, onMeasure widens the body in proportion to length.
 */
package com.almefen;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilatra.R;

public class MyVoice extends RelativeLayout implements OnClickListener
{

	public RelativeLayout outer;
	public RelativeLayout body;
	public ImageView icon;
	public TextView text;

	public boolean playing = false;
	String url = "";
	int length = 0;
	int index = 0;

	int icon_on=0;
	int icon_off=0;
	
	public int minWidth = 80; // dp
	public int maxSecond = 60;
	public Context context;
	
	String type = "";

	public MyVoice(Context c)
	{
		super(c);
		context = c;
	}

	/**
	 * Only this constructor inflates the layout; the views stay null after the one-argument
	 * constructor.
	 */
	public MyVoice(Context c, AttributeSet attr)
	{
		super(c, attr);
		context = c;

		// A missing tag gives null, which is treated as neither "in" nor "out".
		type = attr.getAttributeValue("http://schemas.android.com/apk/res/" + "android", "tag");
		if (type == null) type = "";

		int layout=R.layout.my_voice;
		icon_on=R.drawable.voice;
		icon_off=R.drawable.voice_0;

		if (type.equals("in"))
		{
			layout = R.layout.voice_in;
			icon_off=R.drawable.voice_in_0;
			icon_on=R.drawable.voice_play_in;
		}
		if (type.equals("out"))
		{
			layout =R.layout.voice_out;
			icon_off=R.drawable.voice_out_0;
			icon_on=R.drawable.voice_play_out;
		}
		
		LayoutInflater.from(c).inflate(layout, this, true);

		if (type.equals("in") || type.equals("out"))
		{
			outer = (RelativeLayout)findViewById(R.id.voice_outer);
		}

		body = (RelativeLayout)findViewById(R.id.voice_body);
		icon = (ImageView)findViewById(R.id.icon);
		text = (TextView)findViewById(R.id.text);

	
		setOnClickListener(this);
		setClickable(true);
	}
	
	public void setIndex(int i){
			index = i;
	}
	
	/**
	 * Ignores updates for any index but this bubble's, since MyPlayer addresses bubbles by index.
	 */
	public void UI(int s,int idx)
	{
		if(index==idx)
			UI(s);
	}
	
	/**
	 * When not playing, s is ignored and the full length shows; -1 also means the full length. The
	 * on icon must be an AnimationDrawable for the cast to succeed.
	 */
	public void UI(int s)
	{
		if (playing)
		{
			if(s==-1) s=length;
			if(s==0)
			{
				text.setText(length+"''");
				icon.setImageResource(icon_off);
				icon.clearAnimation();
			}
			text.setText(s + "''");
			icon.setImageResource(icon_on);
			AnimationDrawable a = (AnimationDrawable) icon.getDrawable();
			a.start();
		}
		else
		{
			text.setText(length + "''");
			icon.setImageResource(icon_off);
			icon.clearAnimation();
		}
	}

	public void onClick(View v)
	{
		UI(length);
		MyPlayer p = MyPlayer.getInstance(context); 
		 p.Click(this);
	}

	public void init(String url, int second)
	{
		this.url = url;
		length = second;
		text.setText(second + "''");
	}

	public void Resize()
	{
			try
			{
				int outer_width = outer.getMeasuredWidth();
				int body_width = dip2px(minWidth);

				// Example: with outer 600 px, body 160 px and maxSecond 60, integer division gives
				// 440/59 = 7, so a 1-second bubble is 160 px wide and a 60-second one is 573 px.
				float last = (outer_width - body_width) / (maxSecond - 1);
				float w = body_width + (length - 1) * last;
				int h = dip2px(45);
				RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

				p.width = (int)w;
				p.height = h;

				if (type.equals("in"))
					p.addRule(ALIGN_PARENT_LEFT);
				else 
					p.addRule(ALIGN_PARENT_RIGHT);

				body.setLayoutParams(p);

			}
			catch (Exception e)
			{}
	
	}

	/**
	 * Resize reads outer's width from the previous measure pass, before super measures this one.
	 */
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
	
		if (type.equals("in") || type.equals("out"))
		{
			Resize();
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);	
	}

	public int dip2px(float dpValue)
	{
		final float scale = context.getResources().getDisplayMetrics().density;
		// Rounds to the nearest pixel: 45 dp at density 2.0 gives 90.5, truncated to 90.
		return (int)(dpValue * scale + 0.5f);
	}
}
