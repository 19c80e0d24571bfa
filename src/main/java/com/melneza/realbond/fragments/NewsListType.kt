/*
 * Gives Gson the ArrayList<NewsModel?> type for parsing the bulletins "data" array.
 */
package com.melneza.realbond.fragments

import com.melneza.realbond.model.NewsModel
import com.google.gson.reflect.TypeToken

import java.util.ArrayList

internal class NewsListType : TypeToken<ArrayList<NewsModel?>?>()
