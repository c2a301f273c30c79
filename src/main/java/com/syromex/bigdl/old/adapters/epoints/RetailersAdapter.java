/*
 * Lists retailer chains by name and filters them by a case-insensitive substring match.
 * setRetailers points both origRetailers and retailers at the same list. A filter run searches
 * origRetailers and replaces retailers with the matches. The filter doesn't call
 * notifyDataSetChanged itself but signals the optional NotifyDataSetChangedListener, so the list
 * refreshes only if one is set. Taps pass the bound Chain to the click listener when one exists.
 */
package com.syromex.bigdl.old.adapters.epoints;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.syromex.bigdl.R;
import com.syromex.bigdl.core.model.Chain;

import java.util.ArrayList;
import java.util.List;

public class RetailersAdapter extends RecyclerView.Adapter<RetailersAdapter.RetailerViewHolder> implements Filterable
{
	//
	// Interfaces
	//

	public interface RetailerClickListener
	{
		void onRetailerClicked( Chain retailerModel );
	}

	public interface NotifyDataSetChangedListener
	{
		void dataSetChanged();
	}


	//
	// Fields
	//

	public List<Chain> origRetailers = new ArrayList<>();
	public List<Chain> retailers = new ArrayList<>();
	private RetailerClickListener listener;
	private NotifyDataSetChangedListener notifyDataSetChangedListener;

	public RetailersAdapter( RetailerClickListener listener )
	{
		this.listener = listener;
	}

	public void setNotifyDataSetChangedListener( NotifyDataSetChangedListener notifyDataSetChangedListener )
	{
		this.notifyDataSetChangedListener = notifyDataSetChangedListener;
	}

	@Override
	public RetailerViewHolder onCreateViewHolder( ViewGroup parent, int viewType )
	{
		return new RetailerViewHolder( parent );
	}

	@Override
	public int getItemCount()
	{
		return retailers.size();
	}

	@Override
	public void onBindViewHolder( RetailerViewHolder holder, int position )
	{
		final Chain chain = retailers.get( position );
		holder.retailerNameText.setText( chain.name );

		// The listener captures the chain bound here. A new listener is set on each bind, so a
		// reused row reports its current chain.
		holder.itemView.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				if ( listener != null )
				{
					listener.onRetailerClicked( chain );
				}
			}
		} );
	}

	@Override
	public Filter getFilter()
	{
		return new Filter()
		{
			@Override
			protected FilterResults performFiltering( CharSequence constraints )
			{
				FilterResults results = new FilterResults();
				ArrayList<Chain> filtered = new ArrayList<>();

				// Each run filters from the unfiltered list, so both narrowing and widening the
				// query work. For example, typing "co" and then going back to "c" restores the
				// chains the longer query dropped.
				final List<Chain> source = origRetailers;

				if ( constraints != null )
				{
					if ( !source.isEmpty() )
					{
						for ( Chain retailerModel : source )
						{
							// Both sides are lowercased with the default locale, so "STO" matches
							// "Big Store". An empty query matches every chain, since every string
							// contains "".
							if ( retailerModel.name.toLowerCase().contains( constraints.toString().toLowerCase() ) )
							{
								filtered.add( retailerModel );
							}
						}
					}
					results.values = filtered;
				}
				return results;
			}

			@Override
			protected void publishResults( CharSequence charSequence, FilterResults filterResults )
			{
				// This replaces the displayed list; the RecyclerView sees the change only after
				// the listener's callback refreshes it.
				retailers = (List<Chain>)filterResults.values;

				if ( notifyDataSetChangedListener != null )
				{
					notifyDataSetChangedListener.dataSetChanged();
				}
			}
		};
	}

	public void setRetailers( List<Chain> retailers )
	{
		this.origRetailers = retailers;
		this.retailers = retailers;
	}

	public static class RetailerViewHolder extends RecyclerView.ViewHolder
	{
		public final TextView retailerNameText;

		public RetailerViewHolder( ViewGroup parent )
		{
			super( InflateView( parent, R.layout.view_receipt_retailer ) );

			this.retailerNameText = (TextView)itemView.findViewById( R.id.retailer_name );
		}

		private static View InflateView( ViewGroup parent, int layoutId )
		{
			return LayoutInflater.from( parent.getContext() ).inflate( layoutId, parent, false );
		}
	}
}
