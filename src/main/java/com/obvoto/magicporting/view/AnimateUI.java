/*
 * Runs short view animations, building each on the caller's thread and starting it through
 * runOnUiThread. Swaps of text, image or enabled state happen in an AnimationListener when an
 * outgoing animation ends, after which an incoming one plays, so the change lands while the view
 * is transparent or collapsed. expand takes no Activity and touches the view directly, so it must
 * run on the UI thread.
 */
package com.obvoto.magicporting.view;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvoto.magicporting.R;

public class AnimateUI {		
	
	/**
	 * Picks a 200 ms fade only for a real change: to VISIBLE from INVISIBLE or GONE fades in,
	 * VISIBLE to INVISIBLE or GONE fades out; any other pair, such as VISIBLE to VISIBLE, sets the
	 * visibility without animating.
	 */
	public static void setVisibility(Activity activity,final View v, final int visibility){
		final Animation animation;
		if (visibility==View.VISIBLE && (v.getVisibility()==View.INVISIBLE || v.getVisibility()==View.GONE)){
			animation = new AlphaAnimation(0f, 1f);
			animation.setInterpolator(new DecelerateInterpolator());
			animation.setDuration(200);
		} else if(visibility==View.INVISIBLE && v.getVisibility()==View.VISIBLE){
			animation = new AlphaAnimation(1f, 0f);
			animation.setInterpolator(new DecelerateInterpolator());
			animation.setDuration(200);			
		} else if (visibility==View.GONE && v.getVisibility()==View.VISIBLE){
			animation = new AlphaAnimation(1f, 0f);
			animation.setInterpolator(new DecelerateInterpolator());
			animation.setDuration(200);
		} else {			
			animation = null;
		}
		// The new visibility is set before the animation starts, in both the animated and
		// unanimated cases.
		activity.runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
				v.setVisibility(visibility);
				if (animation!=null){
					v.startAnimation(animation);
				}
	        }
	    });
	}
	
	/**
	 * Plays a 200 ms fade from transparent to opaque and applies the given visibility only when it
	 * ends; the current visibility is not checked or changed beforehand.
	 */
	public static void fadeIn(Activity activity, final View view,final int visibility){
		/***Fade in*****/		
		final Animation in = new AlphaAnimation(0.0f, 1.0f);
		in.setInterpolator(new DecelerateInterpolator());
		in.setDuration(200);
		in.setAnimationListener(new AnimationListener() {
		    @Override
		    public void onAnimationStart(Animation animation) {}
		    public void onAnimationRepeat(Animation animation) {}
		    public void onAnimationEnd(Animation animation) {
		        view.setVisibility(visibility);
		    }
		});
		activity.runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	        	view.startAnimation(in);       
	        }
	    });		
	}		
	
	/**
	 * Mirror of fadeIn: a 200 ms fade to transparent, after which the view takes the given
	 * visibility, so INVISIBLE or GONE keeps it hidden once the animation's alpha effect ends.
	 */
	public static void fadeOut(Activity activity, final View view,final int visibility){
		/** Fade Out **/
		final Animation out = new AlphaAnimation(1.0f, 0.0f);
		out.setInterpolator(new DecelerateInterpolator());   
		out.setDuration(200);
		out.setAnimationListener(new AnimationListener() {
		    @Override
		    public void onAnimationStart(Animation animation) {}
		    public void onAnimationRepeat(Animation animation) {}
		    public void onAnimationEnd(Animation animation) {
		    	view.setVisibility(visibility);
		    }
		});
		activity.runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	        	view.startAnimation(out);
	        }
	    });
	}
	
	public static void setText(Activity activity,final TextView textview,final String text){
		/***Fade in*****/
		if (!textview.getText().toString().contentEquals(text)){
			final Animation in = new AlphaAnimation(0.0f, 1.0f);
			in.setInterpolator(new DecelerateInterpolator());
			in.setDuration(200);
			
			/** Fade Out **/
			final Animation out = new AlphaAnimation(1.0f, 0.0f);
			out.setInterpolator(new DecelerateInterpolator());   
			out.setDuration(200);
			// Chaining through the listener swaps the text when the 200 ms fade-out ends and the
			// view is transparent, then fades in for another 200 ms, 400 ms in all.
			out.setAnimationListener(new AnimationListener() {
			    @Override
			    public void onAnimationStart(Animation animation) {}
			    public void onAnimationRepeat(Animation animation) {}
			    public void onAnimationEnd(Animation animation) {
			    	textview.setText(text);
			    	textview.startAnimation(in);
			    }
			});
			activity.runOnUiThread(new Runnable() {
		        @Override
		        public void run() {
		        	textview.startAnimation(out);
		        }
		    });
		}
	}		
	
	/**
	 * Same fade-out, swap, fade-in chain as setText but with 150 ms halves, 300 ms in all, and
	 * without skipping an unchanged image.
	 */
	public static void setImageResource(Activity activity, final ImageView imageview, final int resId){				
		/***Fade in*****/
		final Animation in = new AlphaAnimation(0.0f, 1.0f);
		in.setInterpolator(new DecelerateInterpolator());
		in.setDuration(150);				
										
		/** Fade Out **/
		final Animation out = new AlphaAnimation(1.0f, 0.0f);
		out.setInterpolator(new DecelerateInterpolator());   
		out.setDuration(150);
		out.setAnimationListener(new AnimationListener() {
		    @Override
		    public void onAnimationStart(Animation animation) {}
		    public void onAnimationRepeat(Animation animation) {}
		    public void onAnimationEnd(Animation animation) {
		    	imageview.setImageResource(resId);		    	
		    	imageview.startAnimation(in);       
		    }
		});
		activity.runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	        	imageview.startAnimation(out);
	        }
	    });				
	}
	
	/**
	 * Collapses the layout horizontally toward a pivot a quarter of the parent's width in, swaps
	 * background and enabled state, then expands it; nothing runs when the layout is null or
	 * already in the requested state. Here startOffset comes before duration, unlike the
	 * LinearLayout overload.
	 */
	public static void flipMenu(Activity activity,final SquareLayout sqLayout,final boolean enable,final int startOffset, final int duration){
		if (sqLayout!=null && sqLayout.isEnabled()!=enable){
			CustomView cv = new CustomView();
			// startOffset delays only the collapse; the expand starts at once from the listener,
			// so one flip lasts startOffset plus twice duration, e.g. 100 + 2 × 300 = 700 ms.
			final Animation hide = cv.createScaleAnim(1f, 0f, 1f, 1f, Animation.RELATIVE_TO_PARENT, (float) 0.25,Animation.RELATIVE_TO_PARENT, (float) 0, duration, startOffset);
			final Animation show = cv.createScaleAnim(0f, 1f, 1f, 1f, Animation.RELATIVE_TO_PARENT, (float) 0.25,Animation.RELATIVE_TO_PARENT, (float) 0, duration, 0);
			hide.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {}
				@Override
				public void onAnimationRepeat(Animation animation) {}
				@Override
				public void onAnimationEnd(Animation animation) {
					// isEnabled changes only here, after the collapse, so the guard above sees the
					// old state until then.
					if (enable){
						sqLayout.setBackgroundResource(R.drawable.bg_menu_button);
						sqLayout.setEnabled(true);
					} else {
						sqLayout.setBackgroundResource(R.drawable.bg_menu_button_disabled);
						sqLayout.setEnabled(false);
					}
					sqLayout.startAnimation(show);
				}
			});
			activity.runOnUiThread(new Runnable() {
		        @Override
		        public void run() {
		        	sqLayout.startAnimation(hide);		      		        	
		        }
		    });			
		}		
	}
	
	/**
	 * Same flip as the SquareLayout overload but scaling height toward a pivot at half the
	 * parent's height; parameters come in the order duration then startOffset.
	 */
	public static void flipMenu(Activity activity,final LinearLayout lLayout,final boolean enable, final int duration,final int startOffset ){
		if (lLayout!=null && lLayout.isEnabled()!=enable){
			CustomView cv = new CustomView();
			final Animation hide = cv.createScaleAnim(1f, 1f, 1f, 0f, Animation.RELATIVE_TO_PARENT, (float) 0,Animation.RELATIVE_TO_PARENT, (float) 0.5, duration, startOffset);
			final Animation show = cv.createScaleAnim(1f, 1f, 0f, 1f, Animation.RELATIVE_TO_PARENT, (float) 0,Animation.RELATIVE_TO_PARENT, (float) 0.5, duration, 0);        	
			hide.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {}
				@Override
				public void onAnimationRepeat(Animation animation) {}
				@Override
				public void onAnimationEnd(Animation animation) {
					if (enable){
						lLayout.setBackgroundResource(R.drawable.bg_menu_button);
						lLayout.setEnabled(true);
					} else {
						lLayout.setBackgroundResource(R.drawable.bg_menu_button_disabled);
						lLayout.setEnabled(false);
					}
					lLayout.startAnimation(show);
		        }
			});
			activity.runOnUiThread(new Runnable() {
		        @Override
		        public void run() {
		        	lLayout.startAnimation(hide);
		        }
		    });			
		}
	}
	
	
	/**
	 * Grows the view from 1 px to its measured height over 1000 ms after a 2000 ms delay; each
	 * frame sets height to targetHeight × time, e.g. 300 × 0.5 = 150 px, and the last frame
	 * switches to WRAP_CONTENT so later content can resize it.
	 */
	public static void expand(final View v) {		
	    v.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	    final int targetHeight = v.getMeasuredHeight();

	    v.getLayoutParams().height = 1;
	    v.setVisibility(View.VISIBLE);
	    Animation a = new Animation()
	    {
	        @Override
	        protected void applyTransformation(float interpolatedTime, Transformation t) {
	            v.getLayoutParams().height = interpolatedTime == 1
	                    ? ViewGroup.LayoutParams.WRAP_CONTENT
	                    : (int)(targetHeight * interpolatedTime);
	            v.requestLayout();
	        }

	        @Override
	        public boolean willChangeBounds() {
	            return true;
	        }
	    };

	    a.setDuration(1000);
	    a.setStartOffset(2000);
	    v.startAnimation(a);
	}
}
