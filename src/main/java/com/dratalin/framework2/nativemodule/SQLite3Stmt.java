/*
 * Exposes a SQL statement to JavaScript. all() turns the JS arguments into string bind values and
 * runs the SQL on a new thread. It hands the result back through a JS callback posted to the main
 * looper. SELECT rows become a JSON array of column-to-value objects, and other statements yield
 * an empty array.
 */
package com.dratalin.framework2.nativemodule;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Handler;
import android.os.Looper;

import com.dratalin.webkit.javascriptcore.JSContext;
import com.dratalin.webkit.javascriptcore.JSError;
import com.dratalin.webkit.javascriptcore.JSException;
import com.dratalin.webkit.javascriptcore.JSObject;
import com.dratalin.webkit.javascriptcore.JSValue;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

class SQLite3Stmt extends JSObject implements SQLite3StmtInterface {
	SQLiteStatement statement;
	SQLiteDatabase database;
	String sql = null;
	/**
	 * compileStatement parses the SQL here, so malformed SQL fails at construction rather than in
	 * all().
	 */
	public SQLite3Stmt(JSContext ctx,SQLiteDatabase _database,String _sql)  throws JSException {
		super(ctx, SQLite3StmtInterface.class,SQLite3Stmt.class);
		sql = _sql;
		database = _database;
		statement = database.compileStatement(sql);
	}
	public JSObject all(final JSValue[] arguments) {
	     	// The last argument is the JS callback; the others are bind values.
	     	final String[] binds = new String[arguments.length-1];
	     	for (int i=0;i<arguments.length-1;i++) {
	     		JSValue v = arguments[i];
	     		// Booleans bind as an integer string, so true becomes "1". Numbers use the double
	     		// form, so 5 binds as "5.0". Any other JS type leaves its slot null.
	     		if (v.isBoolean()) {
	     			binds[i] = v.toNumber().intValue() + "";
	     		} else if (v.isNumber()) {
	     			binds[i] = v.toNumber().doubleValue() + "";
	     		} else if (v.isString()) {
	     			binds[i] = v.toString();
	     		}
	     	}
	     	
	     	
	    	// The one-element arrays let the worker thread hand its error and rows to the
	    	// callback.
	    	final String[] errmsg = {null};
	  	 	final JSONArray retJSON = new JSONArray();
	   		final JSValue[] retVal = new JSValue[]{new JSValue(context),new JSValue(context)};
	   		
	   		final Runnable callback = new Runnable() {
				@Override
				public void run() {
					// retVal[0] stays a default JSValue unless an error occurred; the rows JSON is
					// passed as the second argument even on error.
					if (errmsg[0] != null) {
						retVal[0] = new JSError(context,errmsg[0]);
					}
					retVal[1] = new JSValue(context,retJSON.toString());
					arguments[arguments.length-1].toObject().callAsFunction(null, retVal);
				}
			};
			

	    	Thread thread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					Cursor cursor = null;
					try {
				    	 String verb = sql.trim().toUpperCase(Locale.US);
				    	 // Only SQL starting with SELECT returns rows, whatever its case or
				    	 // leading whitespace; every other verb goes through execSQL.
				    	 if (verb.startsWith("SELECT")){
						    	 cursor = database.rawQuery(sql, binds);
						    	 int rowcount = cursor.getCount();
						    	 for (int i=0;i<rowcount;i++) {
						    		 cursor.moveToPosition(i);
						    		 JSONObject jsObject = new JSONObject();
						    		 int columncount = cursor.getColumnCount();
						    		 for (int j=0;j<columncount;j++) {
						    			 String columnName =  cursor.getColumnName(j);
						    			 int type = cursor.getType(j);
						    			 // A BLOB column matches no case, so it is left out of
						    			 // that row's object.
						    			 switch (type) {
						    			case Cursor.FIELD_TYPE_INTEGER:
						    				jsObject.put(columnName, cursor.getLong(j));
											break;
										case Cursor.FIELD_TYPE_FLOAT:
											jsObject.put(columnName, cursor.getDouble(j));
											break;
										case Cursor.FIELD_TYPE_STRING:
											jsObject.put(columnName, cursor.getString(j));
											break;
										case Cursor.FIELD_TYPE_NULL:
											jsObject.put(columnName, JSONObject.NULL);
											break;
						    			 }
						    		 }
						    		 retJSON.put(jsObject);
						    	 }
						     } else if (verb.startsWith("INSERT")) {
						    	 database.execSQL(sql, binds );
						     } else if (verb.startsWith("UPDATE")) {
						    	 database.execSQL(sql, binds );
						     } else if (verb.startsWith("DELETE")) {
						    	 database.execSQL(sql, binds );
						     } else {
								database.execSQL(sql, binds);
							}
				    	}catch (Throwable e) {
				    		errmsg[0]= e.toString();
				    	} finally {
				    		if (cursor != null) {
				    			cursor.close();
				    		}
				    		// Posting from finally means the callback runs once per call, whether
				    		// or not the SQL failed.
				    		Handler handler=  new Handler(Looper.getMainLooper());
				    		handler.post(callback);
				    	}
				}
			});
	    	thread.start();
	    	// Returns at once with an empty object; results arrive only through the callback.
	    	return new JSObject(context);
	}
}
