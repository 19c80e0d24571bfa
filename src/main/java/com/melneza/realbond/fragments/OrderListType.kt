/*
 * Gives Gson the ArrayList<OrderModel?> type for parsing the orders "data" array.
 */
package com.melneza.realbond.fragments

import com.melneza.realbond.model.OrderModel
import com.google.gson.reflect.TypeToken

import java.util.ArrayList

internal class OrderListType : TypeToken<ArrayList<OrderModel?>?>()
