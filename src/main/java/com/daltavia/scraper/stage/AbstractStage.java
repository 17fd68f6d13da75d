/*
 * Base for pipeline stages: each instance captures the application singleton when it is built and
 * starts incomplete. Subclasses implement execute, and markCompleted sets the flag and logs the
 * class name.
 */
package com.daltavia.scraper.stage;

import com.daltavia.scraper.ScraperApplication;

import lombok.Getter;

/**
 * Abstract stage
 */
public abstract class AbstractStage {

    protected final ScraperApplication application;
    @Getter
    protected boolean completed;

    {
        // This is null unless a ScraperApplication was constructed first.
        application = ScraperApplication.get();
        completed = false;
    }


    /**
     * Executes the stage
     */
    public abstract void execute() throws Exception;

    /**
     * Marks the stage as completed
     */
    public void markCompleted() {
        completed = true;
        System.out.println("Stage completed: " + this.getClass().getSimpleName());
        System.out.println();
    }

}
