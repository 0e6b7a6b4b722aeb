// Stand-in host's account of one queued build or deployment run (no Bamboo type).
package stubs.host;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** How a run ended: its result key, state, log lines and the variables its task received. */
public class BuildRun {
    public String resultKey;
    public String state;
    public List<String> log = new ArrayList<>();
    /** The variables the task received; null when the task did not run. */
    public Map<String, String> vars;
}
