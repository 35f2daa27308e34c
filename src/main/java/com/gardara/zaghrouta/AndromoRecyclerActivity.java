/*
 * Builds a RecyclerView from the activity_recycler layout and fills it with one text cell per
 * activity class name. A tap on a cell starts that activity through an explicit intent built from
 * the app's package name. Subclasses may override getActivityNames() to change the list, which is
 * read once, in onCreate.
 */
package com.gardara.zaghrouta;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the activities named by getActivityNames() as a grid; a tap on a cell starts that activity.
 */
public abstract class AndromoRecyclerActivity extends AppCompatActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recycler);
		RecyclerView recyclerView = findViewById(R.id.recyclerView);
		recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, 2));
		recyclerView.setAdapter(new ActivityAdapter(getActivityNames()));
	}

	/**
	 * Class names of the grid's activities, relative to the package.
	 */
	protected String[] getActivityNames()
	{
		return getResources().getStringArray(R.array.activity_names);
	}

	private final class ActivityAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
	{
		ActivityAdapter(String[] names)
		{
			this.names = names;
		}

		private final String[] names;

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			// simple_list_item_1 has a TextView as its root, which is why onBindViewHolder casts
			// itemView to TextView.
			View view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
			// RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass.
			return new RecyclerView.ViewHolder(view)
			{
			};
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
		{
			final String name = names[position];
			((TextView)holder.itemView).setText(name);
			// The listener is set again on every bind because holders are recycled across
			// positions; each listener captures the name of its holder's current position.
			holder.itemView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					Intent intent = new Intent();
					// For example, the name "Main" resolves to the class Main under the app's
					// package name; a name with no such activity makes startActivity throw
					// ActivityNotFoundException.
					intent.setClassName(AndromoRecyclerActivity.this, getPackageName() + "." + name);
					startActivity(intent);
				}
			});
		}

		@Override
		public int getItemCount()
		{
			return names.length;
		}
	}
}
