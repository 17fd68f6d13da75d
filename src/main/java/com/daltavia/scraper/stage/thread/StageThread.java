/*
 * Runs the handler's stages in list order on its own thread. It keeps calling execute on the
 * current stage, pausing 100 ms between passes, until the stage reports completed, and then moves
 * to the next one. Once past the last stage, it passes the elapsed milliseconds to the completion
 * callback.
 */
package com.daltavia.scraper.stage.thread;

import com.daltavia.scraper.stage.AbstractStage;
import com.daltavia.scraper.stage.StageHandler;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class StageThread extends Thread  {

    private final StageHandler handler;

    private int currentStageIndex = 0;
    /**
     * This is set when the thread is constructed, so the reported time includes any delay before
     * start().
     */
    private long startTime = System.currentTimeMillis();

    @Override
    public void run() {

        while (!this.isInterrupted()) {
            if (currentStageIndex >= handler.getStages().size()) {
                if (handler.getCompleteCallback() != null) {
                    handler.getCompleteCallback().accept(System.currentTimeMillis() - startTime);
                }
                break;
            }

            AbstractStage stage = handler.getStages().get(currentStageIndex);

            handler.setActiveStage(stage);
            if (stage.isCompleted()) {
                currentStageIndex++;
            } else {
                try {
                    stage.execute();
                } catch (Exception e) {
                    // A throwing stage is not marked completed, so it runs again on the next pass.
                    e.printStackTrace();
                }
            }

            try {
                sleep(100L);
            } catch (InterruptedException e) {
                // Restores the interrupt flag, which the catch cleared, before leaving the loop.
                Thread.currentThread().interrupt();
                break;
            }
        }

    }
}
