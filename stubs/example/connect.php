clientid=c1001;refresh_min=5;addexposure_min=7
