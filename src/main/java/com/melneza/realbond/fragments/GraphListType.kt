/*
 * Captures the generic ArrayList<Graph?> type so Gson can turn the graph "data" array into that
 * list.
 */
package com.melneza.realbond.fragments

import com.melneza.realbond.model.Graph
import com.google.gson.reflect.TypeToken

import java.util.ArrayList

internal class GraphListType : TypeToken<ArrayList<Graph?>?>()
