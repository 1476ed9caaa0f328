/*
 * Stand-in for the engine's script call, which no registry serves: it holds the script's JSON
 * arguments and hands each result, with whether the call is finished, back to the caller.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.function.BiConsumer;

public class UZModuleContext {
    private final JSONObject args;
    private final BiConsumer<JSONObject, Boolean> caller;

    public UZModuleContext(JSONObject args, BiConsumer<JSONObject, Boolean> caller) {
        this.args = args;
        this.caller = caller;
    }

    public int optInt(String name) {
        return args.optInt(name);
    }

    public int optInt(String name, int def) {
        return args.optInt(name, def);
    }

    public boolean optBoolean(String name, boolean def) {
        return args.optBoolean(name, def);
    }

    public JSONArray optJSONArray(String name) {
        return args.optJSONArray(name);
    }

    public void success(JSONObject result, boolean finished) {
        caller.accept(result, finished);
    }
}
