#!/bin/bash
# Stand-in for the HA tools' archive cleanup script (copied to pgsql/data by the HA set-up): the HA tools are not part of this build, so it removes nothing.
echo "No HA tools in this installation: no archived WAL file removed." >&2
exit 1
