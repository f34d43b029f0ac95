package com.norbevia.indications.dbstore;

/** 
 * This is the class to use for invoking upgrade executors
 * 
 */
public class LogDbStoreUpgrade {
// This class doesn't do anything.
// Executors referenced from LogServer's DB upgrade scripts are looked up
// as nested classes of this class.
}
