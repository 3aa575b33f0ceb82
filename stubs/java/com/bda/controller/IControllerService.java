// Stand-in for the MOGA controller SDK (com.bda.controller), which is not served: only the name is
// used, as the action of the service intent.
package com.bda.controller;

public interface IControllerService
{
}
