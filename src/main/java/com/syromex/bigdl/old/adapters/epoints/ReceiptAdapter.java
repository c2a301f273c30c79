/*
 * Shows receipts in a RecyclerView, one inflated row each with its comment, creation date,
 * coloured status and, for awarded receipts, a signed points amount. onBindViewHolder fills each
 * row, and ReceiptHolder.setStatus sets the status text and colour. removeAll and addAll change
 * only the backing list, so callers must call notifyDataSetChanged afterwards. A tap reports the
 * receipt at the holder's current adapter position to the constructor's listener, which may be
 * null.
 */
package com.syromex.bigdl.old.adapters.epoints;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syromex.bigdl.R;
import com.syromex.bigdl.core.model.Receipt;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.format.DateTimeFormat;

public class ReceiptAdapter extends RecyclerView.Adapter<ReceiptAdapter.ReceiptHolder>
{
	//
	// Interfaces
	//

	public interface ReceiptClickListener
	{
		void onReceiptClick( Receipt receipt );
	}


	//
	// Fields
	//

	private final ReceiptClickListener listener;
	/**
	 * Backing list indexed directly by adapter position; getItemCount reports its size.
	 */
	private ArrayList<Receipt> receipts = new ArrayList<>();


	//
	// Constructors
	//

	public ReceiptAdapter( ReceiptClickListener listener )
	{
		this.listener = listener;
	}


	//
	// Public Methods
	//

	@Override
	public ReceiptHolder onCreateViewHolder( ViewGroup parent, int viewType )
	{
		return new ReceiptHolder( parent );
	}

	@Override
	public void onBindViewHolder( final ReceiptHolder holder, int position )
	{
		Receipt receipt = receipts.get( position );

		// The amount shows only when a value exists and the receipt is AWARDED. Otherwise the view
		// is hidden, so a recycled row doesn't keep an earlier receipt's amount.
		if ( receipt.epointsValue == null || receipt.getStatus() != Receipt.Status.AWARDED )
		{
			holder.epoints.setVisibility( View.GONE );
		}
		else
		{
			// The number format uses the default locale, with its grouping separator swapped for a
			// space. So 12345 prints as "12 345" and, with the sign below, as "+12 345". A
			// negative value gets the format's own minus and no plus.
			DecimalFormat df = (DecimalFormat)NumberFormat.getInstance();
			DecimalFormatSymbols symbols = df.getDecimalFormatSymbols();
			symbols.setGroupingSeparator( ' ' );
			df.setDecimalFormatSymbols( symbols );

			// Add plus/minus sign
			holder.epoints.setText( ( receipt.epointsValue.doubleValue() >= 0 ? "+" : "" ) + df.format( receipt.epointsValue ) );

			holder.epoints.setVisibility( View.VISIBLE );
		}
		holder.setStatus( receipt );
		holder.description.setText( receipt.comment );

		holder.date.setText( DateTimeFormat.forPattern( "dd.MM.yyyy" ).print( receipt.createdDate.longValue() ) + " \u00b7" );

		// Odd positions get the shaded background and even ones have it cleared. This must happen
		// on each bind because holders are reused across positions.
		if ( position % 2 != 0 )
		{
			holder.itemView.setBackgroundColor( holder.itemView.getContext().getResources().getColor( R.color.no_deals_background ) );
		}
		else
		{
			holder.itemView.setBackground( null );
		}

		holder.itemView.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				// The position is read at click time rather than captured at bind, since items may
				// have moved. NO_POSITION means the holder is no longer tied to an item.
				int adapterPosition = holder.getAdapterPosition();
				if ( listener != null && receipts != null && receipts.size() > 0 && adapterPosition != RecyclerView.NO_POSITION )
				{
					listener.onReceiptClick( receipts.get( adapterPosition ) );
				}
			}
		} );
	}

	@Override
	public int getItemCount()
	{
		return receipts.size();
	}

	public void removeAll()
	{
		receipts.clear();
	}

	public void addAll( List<Receipt> list )
	{
		receipts.addAll( list );
	}


	//
	// Inner Classes
	//

	public static class ReceiptHolder extends RecyclerView.ViewHolder
	{
		public final TextView description;

		public final TextView date;

		public final TextView status;

		public final TextView epoints;

		public final View cta;

		public ReceiptHolder( ViewGroup parent )
		{
			super( InflateView( parent, R.layout.view_receipt_history ) );

			this.description = (TextView)itemView.findViewById( R.id.description );
			this.date = (TextView)itemView.findViewById( R.id.date );
			this.status = (TextView)itemView.findViewById( R.id.status );
			this.epoints = (TextView)itemView.findViewById( R.id.epoints );
			this.cta = itemView.findViewById( R.id.cta );
		}

		private static View InflateView( ViewGroup parent, int layoutId )
		{
			return LayoutInflater.from( parent.getContext() ).inflate( layoutId, parent, false );
		}

		/**
		 * Only the three handled statuses set a colour; any other status keeps the text colour
		 * from the holder's previous use.
		 */
		public void setStatus( Receipt receipt )
		{
			status.setText( receipt.getNewStatusName() );
			switch ( receipt.getStatus() )
			{
				case AWARDED:
					status.setTextColor( -12406960 );
					break;
				case REJECTED:
					status.setTextColor( -1415571 );
					break;
				case UNPROCESSED:
					status.setTextColor( -7631472 );
					break;
			}
		}
	}
}
