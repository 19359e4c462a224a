/*
 * Turns touches on a RecyclerView into item click and long-click callbacks, passing the child view
 * under the finger and its adapter position. Each event is fed to a GestureDetector, and
 * interception always returns false, so the RecyclerView and its rows still get every event.
 */
package com.rb.notifykeeper.adapters;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class RecyclerTouchListener implements RecyclerView.OnItemTouchListener{

	private ClickListener listener;
	private GestureDetector gestureDetector;

	public interface ClickListener{
		void onClick(View view, int position);
		void onLongClick(View view, int position);
	}

	public RecyclerTouchListener(Context context, final RecyclerView recyclerView, final ClickListener clickListener){
		listener = clickListener;
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener(){
			@Override
			public boolean onSingleTapUp(MotionEvent e){
				// Returning true makes the detector report the tap-up event, and that is the only
				// time onInterceptTouchEvent fires onClick.
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				// A long press arrives from the detector after a delay, so the row under the
				// finger is looked up here; its position may be RecyclerView.NO_POSITION if the
				// adapter no longer knows the child.
				View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
				if (child != null && clickListener!=null){
					clickListener.onLongClick(child, recyclerView.getChildAdapterPosition(child));
				}
			}
		});
	}

	@Override
	public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e){
		View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
		// The null checks come first, so the detector sees only events that land on a row.
		if (child!=null && listener!=null && gestureDetector.onTouchEvent(e)){
			listener.onClick(child, recyclerView.getChildAdapterPosition(child));
		}
		return false;
	}

	@Override
	public void onTouchEvent(RecyclerView view, MotionEvent motionEvent) {

	}

	@Override
	public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

	}

}
