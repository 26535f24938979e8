/*
 * A dialog that shows one button per action, in the given order, and passes the tapped action to
 * an optional listener before dismissing itself. Each action type picks the button layout to
 * inflate. Each button keeps its action as a tag, so the shared click handler can recover it.
 * Subclasses can supply their own style and content layout through the protected constructor.
 */
package it.brinotor.widgets.handset;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import it.brinotor.resources.R;

public class ActionSheet extends Dialog {

    public enum ActionSheetAlign{
    	LEFT,
    	CENTER,
    	RIGHT
    }
    
    public static class Action extends BaseAction {
    	
        public Action(int id, String name) {
            super(id, name);
        }

    	@Override
        protected int getLayout() {
    		return R.layout.actionsheet_gray_button;
    	}
    }
    
    public static class RedAction extends BaseAction {
    	
        public RedAction(int id, String name) {
            super(id, name);
        }

    	@Override
        protected int getLayout() {
    		return R.layout.actionsheet_red_button;
    	}
    	
    }
    
    /**
     * Holds the ID and label for one button; each subclass chooses the button layout through
     * getLayout.
     */
    public static abstract class BaseAction {
    
        private int mId;
        private String mName;
        
        public BaseAction(int id, String name) {
            mId = id;
            mName = name;
        }

        public int getId() {
            return mId;
        }

        public String getName() {
            return mName;
        }

        protected abstract int getLayout();
    }
    
    public interface OnActionClickListener {
        void onClick(BaseAction action);
    }
    
    private OnActionClickListener mListener;
    
    /**
     * Dismisses after every tap, whether or not a listener is set. The listener, if any, is called
     * first with the action read from the tag.
     */
    private final View.OnClickListener buttonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                BaseAction action = (BaseAction) v.getTag();
                mListener.onClick(action);
            }
            dismiss();
        }
    };
    
    public ActionSheet(Context context, BaseAction[] actions) {
        this(context, actions, R.style.ActionSheet, R.layout.actionsheet, false);
    }

    public ActionSheet(Context context, BaseAction[] actions, boolean fullscreen) {
        this(context, actions, R.style.ActionSheet, R.layout.actionsheet, fullscreen);
    }

    protected ActionSheet(Context context, BaseAction[] actions, int style, int layout, boolean requestFullscreen) {
        super(context, style);
        
        // Window features must be requested before setContentView, so the fullscreen setup comes
        // first.
        if (requestFullscreen){
        	requestWindowFeature(Window.FEATURE_NO_TITLE);
        	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        mListener = null;
        
        // The layout must contain a LinearLayout with id actions, which receives the buttons.
        setContentView(layout);
        
        LinearLayout content = (LinearLayout) findViewById(R.id.actions);
        
        LayoutInflater mInflater = LayoutInflater.from(context);
        
        // Inflating with the container but without attaching gives LinearLayout params built from
        // the button layout, which addView then uses. An empty array gives no buttons.
        for (BaseAction a : actions) {
            Button b = (Button) mInflater.inflate(a.getLayout(), content, false);
            b.setOnClickListener(buttonClickListener);
            b.setText(a.getName());
            b.setTag(a);
            content.addView(b, b.getLayoutParams());
        }
    }

    /**
     * Can be set or replaced at any time; null stops callbacks, but taps still dismiss the sheet.
     */
    public void setActionListener(OnActionClickListener ll) {
        mListener = ll;
    }
    
    public void showFullScreen(){
    	super.show();
    }

	/**
	 * Does nothing here; BottomActionSheet overrides both overloads to place itself against an
	 * anchor view.
	 */
	public void setBottomMargin(View rootView, View bottomValue) {
		//do nothing
	}

	public void setBottomMargin(View rootView, View bottomValue, int paddingL, int paddingT) {
		//do nothing
	}
	
}
