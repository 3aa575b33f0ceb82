/*
 * Data binding mapper for this module, which declares no binding layouts of its own. Its layoutIds
 * table is empty, so the two getDataBinder methods return null, and real bindings come from the
 * two mappers that collectDependencies returns.
 */
package com.syrolix.classicboy;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper
{

	/**
	 * SparseIntArray.get returns 0 for a missing key, so while this table is empty every lookup
	 * gives 0.
	 */
	public static final SparseIntArray layoutIds = new SparseIntArray(0);

	@Override
	public List<DataBinderMapper> collectDependencies()
	{
		// Capacity 2 matches the two mappers added below.
		ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(2);
		result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
		result.add(new com.syrolix.lib_classicboy.DataBinderMapperImpl());
		return result;
	}

	@Override
	public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId)
	{
		// Throws only for a layout this module knows whose root view has no tag; with the empty
		// table the check is false and null is returned.
		if (layoutIds.get(layoutId) > 0 && view.getTag() == null)
		{
			throw new RuntimeException("view must have a tag");
		}
		return null;
	}

	@Override
	public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId)
	{
		// The null and length checks come first so views[0] is never read from an empty or missing
		// array.
		if (views != null && views.length != 0 && layoutIds.get(layoutId) > 0 && views[0].getTag() == null)
		{
			throw new RuntimeException("view must have a tag");
		}
		return null;
	}

	/**
	 * No layout of this module has a binding, so every tag gives 0.
	 */
	@Override
	public int getLayoutId(String tag)
	{
		return 0;
	}

	/**
	 * This module declares no binding variables; the library mapper names them.
	 */
	@Override
	public String convertBrIdToString(int localId)
	{
		return null;
	}
}
