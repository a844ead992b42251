package com.telnevio.suaracolibri;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of the list screens: the content ad area above a list laid out in a column grid.
 */
public abstract class AndromoRecyclerActivity extends AppCompatActivity {
    protected DetachingRecyclerView recyclerView;

    /** The short class names of the dashboard's screens, in their order. */
    protected abstract String[] getDashboardClassNames();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recycler_activity);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, 1));
    }
}
