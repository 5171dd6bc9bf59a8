/*
 * Builds and animates a SIM status view and offers animation factories, such as createScaleAnim
 * used by AnimateUI.flipMenu. CreateSimStatusView adds a reader image, a SIM image and an arrow to
 * a RelativeLayout on the first call and keeps them in fields; later calls only restart the SIM
 * animation, and RemoveSimStatusView detaches the views so the next call builds new ones.
 * generateContactList fills a table with one row per contact.
 */
package com.obvoto.magicporting.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.obvoto.magicporting.R;
import com.obvoto.magicporting.usb.SimContact;
import com.obvoto.magicporting.util.Constants;

import java.util.HashMap;
import java.util.Map;

public class CustomView {
	
	/**
	 * Set by the first CreateSimStatusView; simStatusLayout and simStatusRelative act as the
	 * built-or-not flag and are cleared by RemoveSimStatusView, while ivSIM and ivArrow keep their
	 * last views.
	 */
	private LinearLayout simStatusLayout;
	private ImageView ivSIM;
	private ImageView ivArrow;
	private RelativeLayout simStatusRelative;
	
	public CustomView(){
	}
	
	public LinearLayout CreateSimStatusView(Context context,int below_id,RelativeLayout add_to,int insert_remove,int startOffset){
		// Later calls reuse the built views and ignore below_id, add_to and startOffset, only
		// switching the SIM animation and arrow to insert_remove.
		if (simStatusLayout==null){
			simStatusLayout = new LinearLayout(context);
			simStatusRelative = add_to;
			simStatusLayout.setOrientation(LinearLayout.VERTICAL);
			
			RelativeLayout.LayoutParams rparams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	        rparams.addRule(RelativeLayout.BELOW, below_id);
	        // These margins are raw pixels, unlike the arrow margins below, which are converted
	        // from dp.
	        rparams.setMargins(30, 10, 30, 50);
	        
	        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
	        lparams.gravity = Gravity.CENTER_HORIZONTAL;
	        final ImageView ivReader = new ImageView(context);
	        ivReader.setImageResource(R.drawable.sim_reader);
	                        
	        LinearLayout.LayoutParams lparams2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
	        lparams2.gravity = Gravity.CENTER_HORIZONTAL;
	        this.ivSIM = new ImageView(context);
	        this.ivSIM.setImageResource(R.drawable.sim_card_insert);
	        
	        simStatusLayout.addView(ivReader, lparams);	        
	        simStatusLayout.addView(ivSIM, lparams2);
	        
	        this.ivArrow = new ImageView(context);
	        this.ivArrow.setImageResource(getSIMBackground(insert_remove));
			RelativeLayout.LayoutParams rparams_bg = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rparams_bg.addRule(RelativeLayout.BELOW, below_id);
			rparams_bg.addRule(RelativeLayout.CENTER_HORIZONTAL);
			Resources r = context.getResources();
			// Converts dp to pixels for the screen density, e.g. 80 dp becomes 160 px and 30 dp
			// becomes 60 px at density 2.0.
			int top = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, r.getDisplayMetrics());
			int left = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, r.getDisplayMetrics());
			int bottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, r.getDisplayMetrics());
			rparams_bg.setMargins(left, top, left, bottom);
	        // The arrow is added first, so the status layout, added later, draws above it in the
	        // RelativeLayout.
	        add_to.addView(this.ivArrow,rparams_bg);	        
	        add_to.addView(simStatusLayout,rparams);
	        
	        // A startOffset of -1 skips the fade-in; any other value delays both 200 ms fades by
	        // that many milliseconds.
	        if (startOffset!=-1){
	        	simStatusLayout.startAnimation(createFadeInAnim(200,startOffset));
	        	this.ivArrow.startAnimation(createFadeInAnim(200,startOffset));
	        }
	        
	        StartSimAnimate(context,insert_remove);	        
		} else {
			StopSimAnimate();
			StartSimAnimate(context,insert_remove);
		}
		return simStatusLayout;
	}
	
	private int getSIMBackground(int insert_remove){
		return insert_remove==Constants.SIM_ANIM_INSERT?R.drawable.sim_arrow_up : R.drawable.sim_arrow_down;		
	}
	
	private void StartSimAnimate(Context context,int insert_remove){
		if (ivSIM!=null){
			// Loads the remove animation by default and replaces it only for SIM_ANIM_INSERT, so
			// any other value animates removal.
			Animation simAnimation = AnimationUtils.loadAnimation(context, R.anim.sim_remove);
			if (insert_remove==Constants.SIM_ANIM_INSERT){
				simAnimation = AnimationUtils.loadAnimation(context, R.anim.sim_insert);
			}
			// The arrow image is reset here too, so an existing view switches between up and down
			// with the mode.
			ivArrow.setImageResource(getSIMBackground(insert_remove));
			ivSIM.startAnimation(simAnimation);
		}
	}
	
	private void StopSimAnimate(){
		if (ivSIM!=null){
			ivSIM.clearAnimation();
		}
	}
	
	public ImageView getSimAnimateView(){
		return ivSIM;
	}
	
	/**
	 * Does nothing unless a view was built; startOffset -1 skips the fade-out, the views are
	 * detached in the same call, and clearing the two fields makes the next CreateSimStatusView
	 * build afresh.
	 */
	public void RemoveSimStatusView(int startOffset){
		if (simStatusRelative!=null && simStatusLayout!=null){
			if (startOffset!=-1){
				simStatusLayout.startAnimation(createFadeOutAnim(200,startOffset));
				ivArrow.startAnimation(createFadeOutAnim(200,startOffset));
			}
			simStatusRelative.removeView(simStatusLayout);
			simStatusRelative.removeView(ivArrow);
			simStatusRelative = null;
			simStatusLayout = null;
		}
	}
	
	/**
	 * Static fade helpers: a decelerating 0-to-1 or 1-to-0 alpha over duration ms, starting after
	 * startOffset ms.
	 */
	public static Animation createFadeInAnim(int duration,int startOffset){
		final Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
		fadeIn.setInterpolator(new DecelerateInterpolator());		
		fadeIn.setStartOffset(startOffset);
		fadeIn.setDuration(duration);	
		return fadeIn;
	}
	
	public static Animation createFadeOutAnim(int duration, int startOffset){
		final Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
		fadeOut.setInterpolator(new DecelerateInterpolator());
		fadeOut.setStartOffset(startOffset);
		fadeOut.setDuration(duration);	
		return fadeOut;
	}
	
	/**
	 * Scale factors run from..to on each axis about a pivot whose type and value follow
	 * ScaleAnimation, e.g. AnimateUI passes RELATIVE_TO_PARENT with 0.25; no interpolator is set
	 * here.
	 */
	public Animation createScaleAnim(float fromX,float toX, float fromY , float toY, int pivotXType,float pivotXValue, int pivotYType, float pivotYValue, int duration, int startOffset){
		Animation scale = new ScaleAnimation(fromX, toX, fromY, toY,pivotXType,pivotXValue,pivotYType,pivotYValue);
		scale.setStartOffset(startOffset);
		scale.setDuration(duration);
		return  scale;
	}
	
	/**
	 * Offsets are ABSOLUTE pixels from the view's own position, accelerating after startOffset ms.
	 */
	public Animation createTranslateAnimation(int fromX,  int toX,  int fromY, int toY, int duration, int startOffset) {
		Animation slideUp = new TranslateAnimation(Animation.ABSOLUTE, fromX, Animation.ABSOLUTE, toX, Animation.ABSOLUTE, fromY, Animation.ABSOLUTE, toY);
		slideUp.setDuration(duration);
		slideUp.setInterpolator(new AccelerateInterpolator());
		slideUp.setStartOffset(startOffset);
		return slideUp;
	}		
	
	public Animation createMoveAnimation(int fromX,  int toX,  int fromY, int toY, int duration, int startOffset) {
		// Wrapping the translate in a set with fillAfter true keeps the view at its end offset
		// after the animation; passing false lets the set keep the child's accelerate
		// interpolator.
		AnimationSet moveAnimation = new AnimationSet(false);
		moveAnimation.setFillAfter(true);
		Animation slideUp = new TranslateAnimation(Animation.ABSOLUTE, fromX, Animation.ABSOLUTE, toX, Animation.ABSOLUTE, fromY, Animation.ABSOLUTE, toY);
		slideUp.setDuration(duration);
		slideUp.setInterpolator(new AccelerateInterpolator());
		slideUp.setStartOffset(startOffset);				
		moveAnimation.addAnimation(slideUp);
		return moveAnimation;
	}
	
	public void generateContactList(Context context,TableLayout rootlayout,HashMap<String,SimContact> mapContact){
		// Both fonts are loaded from assets once per call and shared by all rows.
		Typeface fontDtacTogether = Typeface.createFromAsset(context.getAssets(),"fonts/dtacTogether.ttf");
		Typeface fontDtacBold = Typeface.createFromAsset(context.getAssets(),"fonts/dtacBold.ttf");
		
		int i=0;
		// HashMap iteration order is unspecified, so rows are not sorted by key, name or number.
		for (Map.Entry<String, SimContact> entry : mapContact.entrySet())
		{
			i++;
			SimContact value = entry.getValue();
			final TableRow ll = new TableRow(context);
			TableLayout.LayoutParams llparams = new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	    	llparams.setMargins(25, 3, -15, 3);
	    	
	    	final TextView name = new TextView(context);
	    	TableRow.LayoutParams llname = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    	llname.gravity = Gravity.CENTER_VERTICAL;
	    	// Weights 80 and 20 share the row's spare width between name and number in an 80:20
	    	// ratio.
	    	llname.weight = 80;
	    	name.setText(value.name);
	    	name.setSingleLine(true);
			name.setMaxLines(1);
	    	name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
	    	name.setTypeface(fontDtacBold);
	    	ll.addView(name,llname);
	    	
	    	final TextView number = new TextView(context);
	    	TableRow.LayoutParams llnumber = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    	llnumber.gravity = Gravity.RIGHT;
	    	llnumber.weight = 20;
	    	number.setText(value.number);
	    	number.setSingleLine(true);
			number.setMaxLines(1);
	    	number.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
	    	number.setTypeface(fontDtacTogether);
	    	ll.addView(number,llnumber);
	    	
	    	rootlayout.addView(ll,llparams);
		}
	}
}
