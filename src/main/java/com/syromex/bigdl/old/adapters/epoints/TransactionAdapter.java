/*
 * Shows epoints transactions as rows with a description, date, status word and a signed, grouped
 * points amount, capped at the first ten items. onBindViewHolder formats each row and calls
 * TransactionViewHolder.setStatus for the status text and colour. addAll and removeAll only edit
 * the backing list, so the caller must notify the adapter afterwards.
 */
package com.syromex.bigdl.old.adapters.epoints;

import android.support.annotation.ColorRes;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syromex.bigdl.R;
import com.syromex.bigdl.core.model.EpointsTransaction;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;

import org.joda.time.format.DateTimeFormat;

public class TransactionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
	/**
	 * Separator appended after the printed date.
	 */
	private static final char MIDDLE_DOT = 0x00B7;


	private ArrayList<EpointsTransaction> transactions = new ArrayList<>();


	@Override
	public RecyclerView.ViewHolder onCreateViewHolder( ViewGroup parent, int viewType )
	{
		return new TransactionViewHolder( parent );
	}

	@Override
	public void onBindViewHolder( RecyclerView.ViewHolder holder, int position )
	{
		EpointsTransaction item = transactions.get( position );
		TransactionViewHolder viewHolder = (TransactionViewHolder)holder;

		viewHolder.setStatus( item.getStatus() );

		DecimalFormat df = (DecimalFormat)NumberFormat.getInstance();
		DecimalFormatSymbols symbols = df.getDecimalFormatSymbols();
		symbols.setGroupingSeparator( ' ' );
		df.setDecimalFormatSymbols( symbols );

		StringBuilder epointsCount = new StringBuilder();

		// PENDING and DECLINED get no sign, REDEEMED gets "-", and every other status gets "+".
		// For example, a REDEEMED delta of 2500 shows "-2 500" and a CONFIRMED one shows "+2 500".
		if ( item.getStatus() != EpointsTransaction.Status.DECLINED && item.getStatus() != EpointsTransaction.Status.PENDING )
		{
			if ( item.getStatus() != EpointsTransaction.Status.REDEEMED )
			{
				epointsCount.append( "+" );
			}
			else
			{
				epointsCount.append( "-" );
			}
		}
		epointsCount.append( df.format( item.delta ) );

		viewHolder.epointsView.setText( epointsCount.toString() );

		// Pending and declined amounts fade to 0.2 alpha and all others reset to full, so recycled
		// rows don't keep an earlier fade.
		if ( item.getStatus() == EpointsTransaction.Status.PENDING || item.getStatus() == EpointsTransaction.Status.DECLINED )
		{
			viewHolder.epointsView.setAlpha( 0.2f );
		}
		else
		{
			viewHolder.epointsView.setAlpha( 1.0f );
		}

		viewHolder.descriptionView.setText( item.activityInfo );

		// Odd rows are shaded and even rows clear the background, which reused holders need on
		// every bind.
		if ( position % 2 != 0 )
		{
			holder.itemView.setBackgroundColor( holder.itemView.getContext().getResources().getColor( R.color.no_deals_background ) );
		}
		else
		{
			holder.itemView.setBackground( null );
		}

		if ( item.activityInfo == null )
		{
			viewHolder.dateView.setText( " " );
		}
		else
		{
			viewHolder.dateView.setText( DateTimeFormat.forPattern( "dd.MM.yyyy" ).print( item.transactionDate.longValue() ) + " " + MIDDLE_DOT );
		}
	}

	@Override
	public int getItemCount()
	{
		// Never more than ten rows: with 25 transactions only positions 0 to 9 are bound, though
		// all 25 stay in the list.
		return transactions.size() < 10 ? transactions.size() : 10;
	}

	/**
	 * Inserts at index, which must lie between 0 and the current size, or ArrayList throws
	 * IndexOutOfBoundsException.
	 */
	public void addAll( int index, ArrayList<EpointsTransaction> list )
	{
		transactions.addAll( index, list );
	}

	public void removeAll()
	{
		transactions.clear();
	}

	private static class TransactionViewHolder extends RecyclerView.ViewHolder
	{
		final TextView dateView;
		final TextView descriptionView;
		final TextView statusView;
		final TextView epointsView;

		TransactionViewHolder( ViewGroup parent )
		{
			super( InflateView( parent, R.layout.view_epoints_transaction ) );

			this.dateView = (TextView)itemView.findViewById( R.id.date );
			this.descriptionView = (TextView)itemView.findViewById( R.id.description );
			this.statusView = (TextView)itemView.findViewById( R.id.status );
			this.epointsView = (TextView)itemView.findViewById( R.id.epoints );
		}

		private static View InflateView( ViewGroup parent, int layoutId )
		{
			return LayoutInflater.from( parent.getContext() ).inflate( layoutId, parent, false );
		}

		/**
		 * Only the five listed statuses set a colour. The text is the enum's toString lowercased,
		 * so PENDING becomes "pending" unless toString is overridden.
		 */
		public void setStatus( EpointsTransaction.Status status )
		{
			switch ( status )
			{
				case CONFIRMED:
					statusView.setTextColor( getColor( R.color.epoints_balance_status_confirmed ) );
					break;
				case REDEEMED:
					statusView.setTextColor( getColor( R.color.epoints_balance_status_redeemed ) );
					break;
				case DECLINED:
					statusView.setTextColor( getColor( R.color.epoints_balance_status_declined ) );
					break;
				case PENDING:
					statusView.setTextColor( getColor( R.color.epoints_balance_status_pending ) );
					break;
				case SPENT:
					statusView.setTextColor( getColor( R.color.epoints_balance_status_spent ) );
					break;
			}

			statusView.setText( status.toString().toLowerCase() );
		}

		/**
		 * Resolves a colour resource through the row view's context.
		 */
		public int getColor( @ColorRes int id )
		{
			return itemView.getContext().getResources().getColor( id );
		}
	}
}
