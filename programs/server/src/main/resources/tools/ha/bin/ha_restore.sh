#!/bin/bash
# Stand-in for the HA tools' restore script (copied to pgsql/data by the HA set-up): the HA tools are not part of this build, so it restores nothing.
echo "No HA tools in this installation: no archived WAL file restored." >&2
exit 1
