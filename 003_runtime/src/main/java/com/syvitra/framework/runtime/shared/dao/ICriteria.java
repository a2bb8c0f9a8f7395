package com.syvitra.framework.runtime.shared.dao;

/**
 The Criteria interface
 */
public interface ICriteria {
 }
