/*
 * Same insert, query and delete as EventWriter, aimed at agent_request_info, with its own
 * per-provider instance kept apart from EventWriter's.
 */
package com.velvatra.core.storage;

/**
 * The stored ad requests (agent_request_info of velvatra.db).
 */
public class RequestWriter extends EventWriter {

    public static RequestWriter instance;

    public RequestWriter(DatabaseProvider provider) {
        super(provider, "agent_request_info");
    }

    public static synchronized RequestWriter getInstance(DatabaseProvider provider) {
        if (instance == null || instance.provider != provider) {
            instance = new RequestWriter(provider);
        }
        return instance;
    }
}
