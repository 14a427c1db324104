#!/bin/bash
# Stand-in for the code studio's key generation script: the code studio (a micro-service) is not part of this build, so it has no keys to make.
echo "No code studio in this installation: no code studio keys made."
