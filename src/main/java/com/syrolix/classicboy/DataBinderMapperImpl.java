package com.syrolix.classicboy;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.ViewDataBinding;

import b.k.c_2;
import b.k.d_2;

import java.util.ArrayList;
import java.util.List;

/**
 * This module has no binding layouts of its own, since layoutIds is empty. a() lists the base
 * adapter mapper and the library mapper.
 */
public class DataBinderMapperImpl extends c_2
{

	public static final SparseIntArray layoutIds = new SparseIntArray(0);

	@Override
	public List<c_2> a()
	{
		ArrayList<c_2> result = new ArrayList<c_2>(2);
		result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
		result.add(new com.syrolix.lib_classicboy.DataBinderMapperImpl());
		return result;
	}

	@Override
	public ViewDataBinding b(d_2 bindingComponent, View view, int layoutId)
	{
		// While layoutIds is empty, get returns 0, so the tag is never checked and null is
		// returned.
		if (layoutIds.get(layoutId) > 0 && view.getTag() == null)
		{
			throw new RuntimeException("view must have a tag");
		}
		return null;
	}

	@Override
	public ViewDataBinding c(d_2 bindingComponent, View[] views, int layoutId)
	{
		// Only the first view's tag is checked. A null or empty array skips the check.
		if (views != null && views.length != 0 && layoutIds.get(layoutId) > 0 && views[0].getTag() == null)
		{
			throw new RuntimeException("view must have a tag");
		}
		return null;
	}
}
