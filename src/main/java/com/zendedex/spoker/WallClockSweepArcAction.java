/*
 * Animates an ellipse's sweep from the real time elapsed since the last reset() rather than from
 * frame steps, finishing once the sweep reaches a full circle.
 */
package com.zendedex.spoker;

import com.valvirel.android.kage.renderable.EllipseRenderable;
import com.valvirel.android.kage.updatable.action.UpdatableAction;

final class WallClockSweepArcAction extends UpdatableAction
{
  private EllipseRenderable arc;
  private float totalTime;
  private float duration;
  private long wallClockStartTime;

  WallClockSweepArcAction(EllipseRenderable ellipse, int newDuration, int newTotalTime)
  {
    arc = ellipse;
    setTimes(newDuration, newTotalTime);
    
    reset();
  }
  
  /**
   * Takes effect on the next update without restarting the clock.
   */
  public void setTimes(int newDuration, int newTotalTime)
  {
    duration = newDuration;
    totalTime = newTotalTime;
  }

  @Override
  public void reset()
  {
    super.reset();
    
    wallClockStartTime = System.currentTimeMillis();
  }

  @Override
  public void updateAction()
  {
    long elapsedWallClock = System.currentTimeMillis() - wallClockStartTime;
    
    // Example: with duration 10000 and totalTime 15000, the sweep is 1 - 10000/15000 = 1/3 (120°)
    // at 0 ms and reaches 360° and finishes at 10000 ms.
    float restPct = (duration - elapsedWallClock)/totalTime;
    
    float sweepAngle = 1.0f - restPct;
    
    if (sweepAngle >= 1.0f)
    {
      sweepAngle = 1.0f;
      setFinished(true);
    }
    
    arc.setSweepArcAngle(sweepAngle * 360.0f);
    
  }
}
