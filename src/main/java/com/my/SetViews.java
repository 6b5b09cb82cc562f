/*
 * A vertical list that builds one SetView for each child of the views element in an XML string. It
 * passes each child's num, title, remark, pkg, cls and url texts to the full SetView constructor.
 * setData appends to the current children rather than replacing them.
 */
package com.my;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class SetViews extends LinearLayout {
	public SetViews(Context context,AttributeSet atts) {
		super(context,atts);
		setOrientation(LinearLayout.VERTICAL);
		this.context=context;
	}
	public SetViews(Context context) {
		super(context);
		setOrientation(LinearLayout.VERTICAL);
		this.context=context;
	}
	Context context;
	
	public void setData(String xml)
	{
		Document data=null;
		try {
			// On a parse error no views are added.
			data = DocumentHelper.parseText(xml);
		} catch (DocumentException e1) { e1.printStackTrace(); return; }
		Element root = data.getRootElement();
		// If views is missing under the root, the loop throws NullPointerException. A child that
		// lacks any of the six elements throws the same way partway through, and the rows added
		// before it stay.
		Element views = root.element("views");
		for(int i=0;i<views.elements().size();i++)
		{
			// Every direct child counts, whatever its tag name.
			Element view=(Element) views.elements().get(i);
			
			String num=view.element("num").getText();
			String title=view.element("title").getText();
			String remark=view.element("remark").getText();
			String pkg=view.element("pkg").getText();
			String cls=view.element("cls").getText();
			String url=view.element("url").getText();
			
			SetView sv=new SetView(context,num,title,remark,pkg,cls,url);
			
			addView(sv);
		}
	}
}
