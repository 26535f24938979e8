/*
 * An action sheet that sits at the bottom of its window and can be padded to stay clear of a
 * chosen anchor view inside a root view. setBottomMargin records the root, the anchor and the
 * offsets, applies them, and registers a layout-change listener on the anchor. That listener
 * recomputes the padding when the anchor's top moves. It is built at run time through reflection
 * and a dynamic proxy, and is removed again when the dialog leaves its window. The class also
 * supplies its own alignment layouts and button types.
 */
package it.brinotor.widgets.hd;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import it.brinotor.resources.R;
import it.brinotor.widgets.handset.ActionSheet;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class BottomActionSheet extends ActionSheet {
	
	private View mAnchor = null;
	private View mParent = null;
	// OnLayoutChangeListener is resolved via reflection; stays null when it can't be found
	private Class<? extends Object> onLayoutChangeListener;
	/**
	 * Proxy implementing the listener interface. The same instance is passed to both add and
	 * remove, so removal matches the registered listener.
	 */
	private Object proxyObj; 
	
	private int paddingL;
	private int paddingT;
	
	private void initOnLayoutChangeListener() {
		try {
			onLayoutChangeListener = Class.forName("android.view.View$OnLayoutChangeListener");
			proxyObj = Proxy.newProxyInstance(
					android.view.View.class.getClassLoader(), 
					new Class[] { onLayoutChangeListener }, 
					new InvocationHandler() {
						@Override
						public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
							// equals and hashCode use identity, so the view's listener list can
							// find and remove this proxy.
							if (method.getName().equals("equals") && args != null && args.length == 1) {
								return proxy == args[0];
							}
							if (method.getName().equals("hashCode") && (args == null || args.length == 0)) {
								return System.identityHashCode(proxy);
							}
							// onLayoutChange receives (v, left, top, right, bottom, oldLeft,
							// oldTop, oldRight, oldBottom). Index 2 is top and index 6 is oldTop,
							// so only a vertical move of the anchor's top triggers a refresh.
							if (method.getName().equals("onLayoutChange") && args.length == 9) {
								int top = (Integer) args[2];
								int oldTop = (Integer) args[6];
								if (top != oldTop) {
									refreshBottomMargin(paddingL, paddingT);
								}
							}
							// Every other call, onLayoutChange included, returns null, which suits
							// the void listener method.
							return null;
						}
			});
		} catch (Exception e) {
			// The sheet still works without anchor tracking; later add and remove calls are
			// skipped.
			onLayoutChangeListener = null;
		}
	}
	
    public BottomActionSheet(Context context, BaseAction[] actions, ActionSheetAlign align) {
        super(context, actions, R.style.ActionSheet_Transparent, getLayoutForAlign(align), false);
        // This constructor always pins the window to the bottom; the other one does so only when
        // alignBottom is true.
        getWindow().setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
        setCanceledOnTouchOutside(true);
        initOnLayoutChangeListener();
    }

    public BottomActionSheet(Context context, BaseAction[] actions, ActionSheetAlign align, boolean alignBottom) {
        super(context, actions, R.style.ActionSheet_Transparent, getLayoutForAlign(align), false);
        if (alignBottom) {
        	getWindow().setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
        }
        setCanceledOnTouchOutside(true);
        initOnLayoutChangeListener();
    }
    
    @Override
    public void onDetachedFromWindow() {	
		// Unregistering here stops the anchor from calling back into a detached dialog; the view
		// references are then dropped.
		if (mAnchor!=null && onLayoutChangeListener!=null) {
			try {
				if (mAnchor!=null && onLayoutChangeListener!=null) {
					java.lang.reflect.Method m = View.class.getMethod("removeOnLayoutChangeListener", onLayoutChangeListener);
					m.invoke(mAnchor, onLayoutChangeListener.cast(proxyObj));
				}
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
		mAnchor = null;
		mParent = null;
    	super.onDetachedFromWindow();
    }
    
    @Override
    public void setBottomMargin(View rootView, View bottomValue) {
    	setBottomMargin(rootView, bottomValue, 0, 0);
    	paddingL = 0;
    	paddingT = 0;
    }
    
    @Override
    public void setBottomMargin(View rootView, View bottomMargin, int paddingL, int paddingT) {
    	// The offsets are stored so that refreshes triggered by the anchor listener reuse them.
    	mParent = rootView;
    	mAnchor = bottomMargin;
    	this.paddingL = paddingL;
    	this.paddingT = paddingT;

    	refreshBottomMargin(paddingL, paddingT);
    	
		if (mAnchor!=null && onLayoutChangeListener!=null) {
			try {
				java.lang.reflect.Method m = View.class.getMethod("addOnLayoutChangeListener", onLayoutChangeListener);
				m.invoke(mAnchor, onLayoutChangeListener.cast(proxyObj));
				
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
    	
    	// Tapping the bottom spacer cancels the sheet, in addition to the outside-touch cancel;
    	// the layout must contain marginBottomView.
    	findViewById(R.id.marginBottomView).setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			cancel();
    		}
    	});
    	
    }
    
    /**
     * With a non-zero paddingT the anchor is ignored: paddingT becomes marginTopView's top
     * padding, and paddingL becomes the left margin of topLevelContainer, which must have
     * MarginLayoutParams. Otherwise, with parent height 800 and anchor top 650, marginBottomView
     * gets 150 px of bottom padding, the distance from the anchor's top to the parent's bottom.
     */
    private void refreshBottomMargin(int paddingL, int paddingT) {
    	if(paddingT != 0){
    		View margin = findViewById(R.id.marginTopView);
    		if (margin!=null)
    			margin.setPadding(0, paddingT, 0, 0);
    		
    		LinearLayout root = (LinearLayout)findViewById(R.id.topLevelContainer);
    		if (root!=null){
    			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)root.getLayoutParams();
    			lp.setMargins(paddingL, 0, 0, 0);
    			root.setLayoutParams(lp);
    		}
    		
    	}else if (mParent != null && mAnchor != null) {
    		int hParent = mParent.getHeight();
    		int yAnchor = mAnchor.getTop();
    		findViewById(R.id.marginBottomView).setPadding(0, 0, 0, hParent-yAnchor);
    	}
    }
    
	/**
	 * Matches by tag. BaseAction does not override equals, so only the action object that built
	 * the button matches; anything else returns null.
	 */
	public Button getButton(Action action) {
		View actions = this.findViewById(R.id.actions);
		View result = actions.findViewWithTag(action);
		return (Button)((result instanceof Button) ? result : null);
	}
	
	/**
	 * Each enum constant returns inside the switch; the final 0 is there because Java needs a
	 * return after a switch with no default.
	 */
	public static int getLayoutForAlign(ActionSheetAlign align) {
		switch (align) {
		case LEFT:
			return R.layout.blue_actionsheet_left;
		case CENTER:
			return R.layout.blue_actionsheet_center;
		case RIGHT:
			return R.layout.blue_actionsheet_right;
		}
		return 0;
	}

	/**
	 * These supply the blue button layouts; Action and RedAction from the base class still give
	 * the gray and red layouts.
	 */
	public static class HdMenuAction extends ActionSheet.BaseAction {

        public HdMenuAction(int id, String name) {
            super(id, name);
        }
		@Override
		protected int getLayout() {
    		return R.layout.blue_actionsheet_button;
		}
		
	}

	public static class HdMenuRedAction extends ActionSheet.BaseAction {

        public HdMenuRedAction(int id, String name) {
            super(id, name);
        }
		@Override
		protected int getLayout() {
    		return R.layout.blue_actionsheet_red_button;
		}
		
	}
}
