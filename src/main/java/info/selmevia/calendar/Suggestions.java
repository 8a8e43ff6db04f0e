/*
 * Offers event titles from EventLoader.hasEventTitle as case-insensitive prefix completions
 * through an Android adapter. The adapter's filter computes matches into the outer items field.
 * Publishing then copies that field into items2, which getItem and getCount read, so the two
 * fields are state shared between filtering and display.
 */
package info.selmevia.calendar;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.Enumeration;

public class Suggestions 
{
    public ArrayList<String> items;
    
    public class SuggestionAdapter extends ArrayAdapter<String> implements Filterable
    {
        public ArrayList<String> items2;
        
        public SuggestionAdapter(Context context, int textViewResourceId)
        {
            super(context, textViewResourceId);
        }
        
        @Override
        public String getItem(int index)
        {
            return items2.get(index);
        }
        
        @Override
        public int getCount()
        {
            // items2 stays null until the first publish, so the adapter reports no rows before
            // then.
            return items2 == null ? 0 : items2.size();
        }
        
        @Override
        public Filter getFilter()
        {
            Filter filter = new Filter() {
                @Override
                public FilterResults performFiltering(CharSequence constraint)
                {
                    FilterResults filterResults = new FilterResults();
                    if (constraint != null) {
                        // Stores the matches in the outer field, which publishResults reads
                        // instead of results.values.
                        Suggestions.this.items = Suggestions.this.filter(constraint.toString());
                    }
                    else {
                        // A null constraint clears the list rather than listing every title.
                        Suggestions.this.items = new ArrayList<String>();
                    }
                    filterResults.values = Suggestions.this.items;
                    filterResults.count = Suggestions.this.items.size();
                    return filterResults;
                }
                
                @Override
                public void publishResults(CharSequence constraint, FilterResults results)
                {
                    Suggestions suggestions = SuggestionAdapter.this.getOuterSuggestions();
                    SuggestionAdapter.this.items2 = suggestions.items;
                    // When there are no matches, the data set is invalidated instead of being
                    // announced as changed.
                    if (results != null && results.count > 0) {
                        SuggestionAdapter.this.notifyDataSetChanged();
                    }
                    else {
                        SuggestionAdapter.this.notifyDataSetInvalidated();
                    }
                }
            };
            return filter;
        }
        
        final Suggestions getOuterSuggestions()
        {
            return Suggestions.this;
        }
    }
    
    public final ArrayList<String> filter(String name)
    {
        ArrayList<String> matches = new ArrayList<String>();
        // Lowercases with the default locale; an empty name matches every title.
        String prefix = name.toLowerCase();
        // Reads the titles again on every call, so new titles appear without rebuilding anything.
        for (String key : Suggestions.listKeys()) {
            if (key.toLowerCase().startsWith(prefix)) {
                matches.add(key);
            }
        }
        return matches;
    }
    
    // Lists every known event title as a suggestion.
    public static ArrayList<String> listKeys() {
        ArrayList<String> suggArray = new ArrayList<String>();

        if (EventLoader.hasEventTitle.size() > 0) {
            // The order follows Hashtable enumeration, not title order.
            Enumeration<String> keys = EventLoader.hasEventTitle.keys();
            while (keys.hasMoreElements()) {
                suggArray.add(keys.nextElement());
            }
        }
        return suggArray;
    }
}
