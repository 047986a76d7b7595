/*
 * Declares adding a threshold for a method name, returning a success flag, and reading all
 * thresholds as a string-keyed table.
 */
package ru.miviza.avalanche.remote;

import java.util.Hashtable;

import ru.miviza.avalanche.Threshold;

/**
 * Интерфейс c методами использования порогов.
 *
 */
public interface ThresholdProvider {
    public boolean addThreshold(String method, Threshold threshold);
    public Hashtable<String,Threshold> getThreshold();
}
