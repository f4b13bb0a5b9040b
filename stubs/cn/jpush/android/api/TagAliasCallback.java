/*
 * Stand-in for the JPush push SDK's alias callback (cn.jpush.android.api.TagAliasCallback), which
 * no registry here serves: JPushInterface.setAlias answers through it.
 */
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {
    void gotResult(int responseCode, String alias, Set<String> tags);
}
