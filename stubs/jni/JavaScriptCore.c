/*
 * Stand-in for the native JavaScriptCore library: empty, so that System.loadLibrary finds it;
 * scripts run on Rhino (stubs/com/dratalin/webkit/javascriptcore).
 */
