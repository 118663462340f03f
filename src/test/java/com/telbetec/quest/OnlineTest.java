package com.telbetec.quest;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the game server stand-in on a free port of this machine around each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class OnlineTest {
    protected GameServer server;
    protected String url;

    @Before
    public void startServer() throws Exception {
        server = new GameServer(0);
        url = "http://127.0.0.1:" + server.port();
    }

    @After
    public void stopServer() {
        server.stop();
    }
}
