package it.brinotor.navinapp;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.brinotor.resources.R;

/**
 * One row of the shop (ProductListActivity): the row title, a "see all" link and the row's
 * ProductView tiles side by side in a horizontal scroll. The link tells the HandleSeeAll the row's
 * type and line; a cell built without a handler has no link.
 */
public class ProductCellView extends LinearLayout {

	/**
	 * Told when the "see all" link of a row is clicked.
	 */
	public interface HandleSeeAll {
		public void onSeeAllClicked(String type, int line);
	}

	private HandleSeeAll mHandleSeeAll = null;
	private TextView mTitleTextView;
	private TextView mSeeAllTextView;
	private LinearLayout mProductsLinearLayout;
	private String mType = null;
	private int mLine = -1;

	public ProductCellView(Context context) {
		this(context, null);
	}

	public ProductCellView(Context context, HandleSeeAll handleSeeAll) {
		super(context);
		mHandleSeeAll = handleSeeAll;
		setOrientation(VERTICAL);
		inflate(context, R.layout.store_product_cell, this);

		mTitleTextView = (TextView) findViewById(R.id.productCellTitleTextView);
		mProductsLinearLayout = (LinearLayout) findViewById(R.id.productCellProductsLinearLayout);
		mSeeAllTextView = (TextView) findViewById(R.id.productCellSeeAllTextView);
		mSeeAllTextView.setVisibility(mHandleSeeAll != null ? View.VISIBLE : View.GONE);
		mSeeAllTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mHandleSeeAll != null && mType != null)
					mHandleSeeAll.onSeeAllClicked(mType, mLine);
			}
		});
	}

	public HandleSeeAll getmHandleSeeAll() {
		return mHandleSeeAll;
	}

	/**
	 * Empties the row for a new filling: the tiles go and the "see all" link shows again (the
	 * filler hides it for short rows).
	 */
	public void removeAllProductView() {
		mProductsLinearLayout.removeAllViews();
		if (mHandleSeeAll != null)
			mSeeAllTextView.setVisibility(View.VISIBLE);
	}

	public void addSubView(ProductView productView) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		int margin = (int) (6 * getResources().getDisplayMetrics().density);
		params.setMargins(margin, 0, margin, 0);
		mProductsLinearLayout.addView(productView, params);
	}

	public void setSeeAllVisibility(int visibility) {
		if (mHandleSeeAll != null)
			mSeeAllTextView.setVisibility(visibility);
	}

	public void setTitleTextView(String title) {
		mTitleTextView.setText(title);
		mTitleTextView.setVisibility(View.VISIBLE);
	}

	public void setLine(int line) {
		mLine = line;
	}

	public void setType(String type) {
		mType = type;
	}
}
