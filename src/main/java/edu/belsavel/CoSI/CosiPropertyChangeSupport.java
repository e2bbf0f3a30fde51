/*
 * Fires property change events with dependency recording suppressed, so reads made by listeners
 * during a running constraint are not recorded as that constraint's dependencies.
 */
package edu.belsavel.CoSI;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeSupport;

public class CosiPropertyChangeSupport extends PropertyChangeSupport
{
    public CosiPropertyChangeSupport(Object sourceBean)
    {
        super(sourceBean);
    }


    @Override
    public void firePropertyChange(PropertyChangeEvent evt)
    {
        try
        {
            Propagator.beginListeningEvents();
            super.firePropertyChange(evt);
        }
        finally
        {
            // This runs even if a listener throws. An unbalanced suppression level makes propagate
            // throw IllegalStateException.
            Propagator.endListeningEvents();
        }
    }
}
