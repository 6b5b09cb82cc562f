/*
 * A bare view that holds a dom4j Element. check() passes that element and this view to the SetURL
 * that either constructor creates, so setElement has to run before check or a null element is
 * passed on.
 */
package com.my;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.renmetix.SetURL;

import org.dom4j.Element;

public class SetBaseView extends View {

	public SetBaseView(Context context) {
		super(context);
		setURL=new SetURL(context);
	}
	public SetBaseView(Context context,AttributeSet atts) {
		super(context,atts);
		setURL=new SetURL(context);
	}
	SetURL setURL;
	public Element element;
	public void setElement(Element element)
	{
		this.element=element;
	}
	public void check()
	{
		setURL.Visible(element, this);
	}
}
