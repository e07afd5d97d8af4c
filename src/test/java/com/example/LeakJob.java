package com.example;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The application JavaAgentIT runs with memory-leak profiling, in a package outside the agent's, whose
 * frames the leak recorder skips. Once a line arrives on its input it creates a list and a map that grow
 * every second and a list that stays as it is, and runs until it is stopped.
 */
public class LeakJob {

    public static void main(String[] args) throws Exception {
        System.in.read();
        List<String> growing = new ArrayList<String>();
        Map<Integer, String> growingMap = new HashMap<Integer, String>();
        List<String> stable = stable();
        for (int i = 0; stable.size() == 3; i++) {
            for (int j = 0; j < 50; j++) {
                growing.add("item");
                growingMap.put(i * 50 + j, "value");
            }
            Thread.sleep(1000);
        }
    }

    private static List<String> stable() {
        return new ArrayList<String>(Arrays.asList("a", "b", "c"));
    }
}
