package com.syvitra.framework.runtime.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * This class implements the algorithm for Topological sort.
 */
public class TopologicalSortUtil {
    private int n;
    private List<List<Integer>> adjacents;
    private List<Boolean> visited;
    private Stack<Integer> Order = new Stack<>();

    /**
     * Create a topological sort helper based on given vertex size
     * @param n number of vertices
     */
    public TopologicalSortUtil(int n) {
        this.n = n;
        visited = new ArrayList<>();
        adjacents = new ArrayList<>();
        initAdjacents(n);
    }

    /**
     * Runs a depth-first search from every unvisited vertex and fills the order
     */
    public void sort() {
        for (int i = 0; i < n; i++) {
            if (!visited.get(i)) {
                sort(i);
            }
        }
    }

    /**
     * Post-order visit: a vertex is pushed only after everything reachable from it, so for an edge
     * i to j in an acyclic graph, j is pushed first. Already visited vertices are skipped, so a
     * cycle cannot loop forever.
     */
    private void sort(int i) {
        visited.set(i, true);
        for (Integer j : adjacents.get(i)) {
            if (!visited.get(j)) {
                sort(j);
            }
        }
        Order.push(i);
    }

    /**
     * Add an adjacent for a given vertex
     * @param i vertex
     * @param j neighbour
     */
    public void addAdjacent(int i, int j) {
        // With n 6 and j 8, this adds three entries and sets n to 9.
        if (j > n - 1) {
            initAdjacents(j + 1 - adjacents.size());
            n = j + 1;
        }
        if (i >= adjacents.size() - 1) {
            initAdjacents(i - (adjacents.size() - 1));
        }
        adjacents.get(i).add(j);
    }

    /**
     * Return the result
     * @return a collection of integers
     */
    public Collection<Integer> getOrder() {
        return Order;
    }

    /**
     * Returns a reorder map, key is original position, value is new position
     * @return map from original position to new position
     */
    public Map<Integer, Integer> getReorderMap() {
        Map<Integer, Integer> indexMap = new HashMap<>();
        int iNew = 0;
        // Stack iteration runs in push order, so the first vertex finished gets position 0. With
        // edges 5 to 2 and 2 to 3, searched from 5: 3 maps to 0, 2 to 1, 5 to 2.
        for (int iOld : Order) {
            indexMap.put(iOld, iNew++);
        }
        return indexMap;
    }

    /**
     * Grows adjacents and visited together so both share the same indexes.
     */
    private void initAdjacents(int n) {
        for (int i = 0; i < n; i++) {
            adjacents.add(new ArrayList<>());
            visited.add(false);
        }
    }

    public static void main(String[] args) {
        TopologicalSortUtil ts = new TopologicalSortUtil(6);
        ts.addAdjacent(5, 2);
        ts.addAdjacent(5, 0);

        ts.addAdjacent(4, 0);
        ts.addAdjacent(4, 1);

        ts.addAdjacent(2, 3);

        ts.addAdjacent(3, 1);

        ts.sort();

        System.out.println(ts.Order);
    }
}
