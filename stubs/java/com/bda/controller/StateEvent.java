// Stand-in for the MOGA controller SDK (com.bda.controller), which is not served: the type is only
// passed to ControllerListener.onStateEvent. Nothing creates one, since no controller connects.
package com.bda.controller;

public final class StateEvent
{
}
