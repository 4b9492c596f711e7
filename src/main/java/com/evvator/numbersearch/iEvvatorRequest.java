package com.evvator.numbersearch;

import android.os.Parcelable;

import java.util.List;

/**
 * A request that carries a query, a type, an id and result listings. It extends Parcelable so it
 * can travel in an Intent or Bundle.
 */
public interface iEvvatorRequest extends Parcelable {
    public String getQuery();
    public void setQuery(String query);
    public String getType();
    public List<listing> getResults();
    public String getId();
}
