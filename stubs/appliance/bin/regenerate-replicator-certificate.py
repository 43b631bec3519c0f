#!/usr/bin/env python3
# Stand-in for the appliance tool that makes a new replicator certificate: same as regenerate-certificate.
import os
import runpy
import sys

sys.argv[0] = os.path.join(os.path.dirname(os.path.abspath(__file__)), "regenerate-certificate")
runpy.run_path(sys.argv[0], run_name="__main__")
