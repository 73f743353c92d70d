package com.quatelin.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quatelin.TestFiles;
import com.quatelin.JSON.ImmutableJSONConfig;
import com.quatelin.net.Loopback;
import com.quatelin.xml.ImmutableSimpleDocumentConfig;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Config is a JSON object on the platform's org.json, so these run under Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();


    /**
     * Config loads from a URL, so the text is written to a temporary file and passed as its file:
     * URL.
     */
    private URL url(String name, String text) throws Exception {
        return TestFiles.write(tmp, name, text).toURI().toURL();
    }

    @Test
    public void loadedConfigTellsListenersOfPutsAndReadsItsConstraints() throws Exception {
        // The constraints live in the same JSON, under "internalConfigConstraints", beside the
        // values they govern.
        URL file = url("c.json", "{\"volume\":3,\"internalConfigConstraints\":["
                + "{\"name\":\"Volume\",\"key\":\"volume\",\"type\":\"RANGE\",\"min\":0,\"max\":10},"
                + "{\"name\":\"Mode\",\"key\":\"mode\",\"type\":\"LIST\",\"list\":[\"a\",\"b\"]}]}");
        Config config = Config.load(file);
        final LinkedBlockingQueue<String> heard = new LinkedBlockingQueue<String>();
        config.addListener("volume", new ConfigListener() {
            public void notifyChange(String key, Object value) {
                heard.add("volume:" + key + "=" + value);
            }
        });
        // A null key registers for changes to every key.
        config.addListener(null, new ConfigListener() {
            public void notifyChange(String key, Object value) {
                heard.add("all:" + key + "=" + value);
            }
        });

        Vector<ConfigConstraint> constraints = config.getConstraints();
        assertEquals(2, constraints.size());
        ConfigConstraint volume = constraints.get(0);
        assertEquals(ConfigConstraint.Type.RANGE, volume.getType());
        // The maximum comes back as the string "10", although the JSON holds a number.
        assertEquals("10", volume.getMax());
        // The constraint reports the config's current value for its key, here 3.
        assertEquals(3, volume.getValue());
        assertEquals(Arrays.asList((Object) "a", "b"), constraints.get(1).getList());

        // Setting a value through the constraint writes it into the config and fires both
        // listeners.
        volume.setValue(7);
        assertEquals(7, config.getInt("volume"));
        Vector<String> got = new Vector<String>();
        // Notices are awaited with a timeout and may arrive in either order, so the check uses
        // containsAll.
        for (int i = 0; i < 2; i++)
            got.add(heard.poll(10, TimeUnit.SECONDS));
        assertTrue(got.toString(), got.containsAll(Arrays.asList("volume:volume=7", "all:volume=7")));

        config.put("other", 1L);
        // Only the catch-all listener hears a key nobody registered for.
        assertEquals("all:other=1", heard.poll(10, TimeUnit.SECONDS));

        // save writes back to the URL the config was loaded from; the reload proves it.
        config.save();
        assertEquals(1, Config.load(file).getInt("other"));
    }

    @Test
    public void savesBackToTheHttpUrlItWasLoadedFrom() throws Exception {
        final LinkedBlockingQueue<String> posted = new LinkedBlockingQueue<String>();
        // A load arrives as a GET. Any other request is a save, whose body is recorded.
        try (Loopback server = new Loopback(ex -> {
            if (!ex.getRequestMethod().equals("GET"))
                posted.add(Loopback.read(ex.getRequestBody()));
            Loopback.reply(ex, 200, "{\"volume\":3}".getBytes("UTF-8"));
        })) {
            Config config = Config.load(server.url("/c.json"));
            config.put("volume", 4);
            config.save();
            assertEquals(4, new JSONObject(posted.poll(10, TimeUnit.SECONDS)).getInt("volume"));
        }
    }

    @Test
    public void sampleConfigPutsTheListOnTheSetting3Constraint() throws Exception {
        // ConfigConstraint.main prints the sample config to System.out. The finally restores it
        // even if main throws.
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            ConfigConstraint.main(new String[0]);
        } finally {
            System.setOut(stdout);
        }
        JSONArray constraints = new JSONObject(printed.toString()).getJSONArray("internalConfigConstraints");
        // Only the second constraint, "setting3", carries a list.
        assertFalse(constraints.getJSONObject(0).has("list"));
        assertEquals("setting3", constraints.getJSONObject(1).getString("key"));
        assertEquals("[\"one\",\"three\",\"five\",\"seven\"]", constraints.getJSONObject(1).getJSONArray("list").toString());
    }

    @Test
    public void factoryLoadsJsonAndSimpleDocumentsForTheAccessors() throws Exception {
        // The .json and .xml files load as different config classes behind the same accessors.
        AbstractImmutableConfig json = ImmutableConfigFactory.loadConfig(
                url("a.json", "{\"server\":{\"net\":{\"port\":8080,\"host\":\"h\"}}}"));
        assertTrue(json instanceof ImmutableJSONConfig);
        DelimitedConfigAccessor byPath = new DelimitedConfigAccessor(json);
        // A dotted path walks the nested objects: server, then net, then port.
        assertEquals(8080, byPath.getInt("server.net.port"));
        assertEquals("h", byPath.getString("server.net.host"));
        // A missing segment yields null rather than throwing.
        assertEquals(null, byPath.get("server.none.port"));

        AbstractImmutableConfig xml = ImmutableConfigFactory.loadConfig(
                url("a.xml", "<server><net><port>81</port></net><net><port>82</port></net></server>"));
        assertTrue(xml instanceof ImmutableSimpleDocumentConfig);
        BasicConfigAccessor accessor = new BasicConfigAccessor(xml);
        // With two net elements, getInt reads the first (81); getArray returns both.
        assertEquals(81, accessor.getInt("server", "net", "port"));
        assertEquals(2, accessor.getArray("server", "net").length);
        assertEquals("82", accessor.getArray("server", "net")[1].getString("port"));
    }
}
