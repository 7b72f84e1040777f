/*
 * Adapter that shows ArchiveItem rows in a list. It inflates archive_row and reuses recycled rows
 * through a RowHolder kept in the row's tag. Each row shows the amount with its currency, the
 * date, the order number after "Заказ - ", the receiver and a status icon.
 */
package ua.renlalix.mercurypay.model;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ua.renlalix.mercurypay.R;

public class ArchiveAdapter extends BaseAdapter {
	private static final String DETAIL_PREFIX = "Заказ - ";
	private Activity context;
	private List<ArchiveItem> archList;

	public ArchiveAdapter(Activity context, List<ArchiveItem> data) {
		this.archList = data;
		this.context = context;
	}


	@Override
	public int getCount() {
		return this.archList.size();
	}

	@Override
	public ArchiveItem getItem(int pos) {
		return this.archList.get(pos);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}    

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		RowHolder viewHolder;
		View rowView = view;
		// A null view means there is no recycled row. The view lookups by id run once here and are
		// cached in the holder, so a recycled row only needs its tag read.
		if(rowView == null){
			LayoutInflater layoutInflater = context.getLayoutInflater();
			rowView = layoutInflater.inflate(R.layout.archive_row, null, true);
			viewHolder = new RowHolder();
			viewHolder.iv = (ImageView) rowView.findViewById(R.id.ivArchiveStatus);
			viewHolder.amountCurrency = (TextView) rowView.findViewById(R.id.tvAmountCurrency);
			viewHolder.date = (TextView) rowView.findViewById(R.id.tvPaymentDate);
			viewHolder.details = (TextView) rowView.findViewById(R.id.tvDetails);
			viewHolder.receiver = (TextView) rowView.findViewById(R.id.tvReceiver);
			rowView.setTag(viewHolder);
		}else{
			viewHolder = (RowHolder) rowView.getTag();
		}

		ArchiveItem rowItem = archList.get(position);

		// The double prints as Java formats it, so 150.0 shows as "150.0" followed by a space and
		// the currency.
		viewHolder.amountCurrency.setText(rowItem.getAmount() + " " + rowItem.getCurrency());
		viewHolder.date.setText(rowItem.getDateTime());
		viewHolder.details.setText(DETAIL_PREFIX + rowItem.getNumzakaza());
		viewHolder.receiver.setText(rowItem.getReceiver());
		// "pr" and "ct" show the ok icon and "er" shows the fail icon. Any other status sets no
		// image, so a recycled row keeps the icon it last showed.
		if (rowItem.getStatus().equals("pr"))
			viewHolder.iv.setImageResource(R.drawable.archive_ok);
		if (rowItem.getStatus().equals("ct"))
			viewHolder.iv.setImageResource(R.drawable.archive_ok);
		if (rowItem.getStatus().equals("er"))
			viewHolder.iv.setImageResource(R.drawable.archive_fail);
		return rowView;
	}

	/**
	 * Holds a row's child views so they are looked up only when the row is inflated.
	 */
	static class RowHolder {
		public ImageView iv;
		public TextView amountCurrency;
		public TextView date;
		public TextView details;
		public TextView receiver;
	}

}
