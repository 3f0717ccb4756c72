/*
 * Wraps one root view and finds its descendants by id, cast to the type the caller expects, then
 * sets text, images and listeners on them. Every typed getter and setter goes through find, so an
 * id that is not in the tree gives null and the setters then throw. An id whose view has another
 * type fails with a ClassCastException where the result is assigned.
 */
package com.selravo.minesweeper.util;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

public class ViewFinder {
	
	protected final View view;

	public ViewFinder(final View view) {
		this.view = view;
	}

	/**
	 * The cast is unchecked because of erasure, so the real type check happens where the caller
	 * assigns the result.
	 */
	@SuppressWarnings("unchecked")
	public <T extends View> T find(int id) {
		return (T)view.findViewById(id);
	}
	
	public TextView textView(int id) {
		return find(id);
	}

	public ImageView imageView(int id) {
		return find(id);
	}

	public Button button(int id) {
		return find(id);
	}
	
	public CompoundButton compoundButton(int id) {
		return find(id);
	}
	
	public TextView setText(int id, CharSequence text) {
		TextView textView = textView(id);
		textView.setText(text);
		return textView;
	}

	public TextView setText(int id, int textRes) {
		TextView textView = textView(id);
		textView.setText(textRes);
		return textView;
	}

	public ImageView setDrawable(int id, Drawable drawable) {
		ImageView imageView = imageView(id);
		imageView.setImageDrawable(drawable);
		return imageView;
	}

	public void onClick(int id, View.OnClickListener listener) {
		find(id).setOnClickListener(listener);
	}

	/**
	 * Wraps a Runnable as a click listener and ignores the clicked view.
	 */
	public void onClick(int id, final Runnable runnable) {
		find(id).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				runnable.run();
			}
		});
	}

	public void onLongClick(int id, View.OnLongClickListener listener)
	{
		find(id).setOnLongClickListener(listener);
	}

	/**
	 * Returning true consumes the long press, so a click listener on the same view does not also
	 * fire for it.
	 */
	public void onLongClick(int id, final Runnable runnable)
	{
		find(id).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				runnable.run();
				return true;
			}
		});
	}

	public void onCheck(int id, CompoundButton.OnCheckedChangeListener listener) {
		compoundButton(id).setOnCheckedChangeListener(listener);
	}

	/**
	 * Runs the Runnable on every change, both checking and unchecking, without passing it the new
	 * state.
	 */
	public void onCheck(int id, final Runnable runnable) {
		compoundButton(id).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				runnable.run();
			}
		});
	}
	
	public View getView() {
		return view;
	}
}
